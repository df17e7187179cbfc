/*
 * Confirmation handler on the settings screen that starts TagHolderDeleteTask with the screen's
 * loading panel; the pressed button is not checked.
 */
package tk.beldavio.ical.settings;

import android.content.DialogInterface;

class TagHolderDeleteClickListener implements DialogInterface.OnClickListener {
    final SettingsFragment owner;

    TagHolderDeleteClickListener(final SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new TagHolderDeleteTask(this, owner, owner.getLoadingPanel()).execute();
    }
}
