/*
 * When the info dialog is dismissed, calls the wrapped listener of the owning
 * ProMigrationInfoListener with which set to 0, so that listener runs only after the info is
 * closed.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

class MigrationDismissListener implements DialogInterface.OnDismissListener {
    final ProMigrationInfoListener owner;

    MigrationDismissListener(ProMigrationInfoListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        owner.listener.onClick(dialog, 0);
    }
}
