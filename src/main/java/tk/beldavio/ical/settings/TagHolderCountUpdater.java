/*
 * Runs on the UI thread with the count found by TagHolderCountLoader, labelling the delete view
 * and making it visible.
 */
package tk.beldavio.ical.settings;

import android.view.View;

import tk.beldavio.icalimportexport.R;

class TagHolderCountUpdater implements Runnable {
    final TagHolderCountLoader owner;
    final int                  count;

    TagHolderCountUpdater(final TagHolderCountLoader owner, final int count) {
        this.owner = owner;
        this.count = count;
    }

    public void run() {
        String title = owner.owner.getString(R.string.fragment_settings_delete_tag_holder_calendar);
        // A count of 1 keeps the plain title, while 3, for example, gives the title followed by "
        // (3)".
        if (count != 1) {
            title += " (" + count + ")";
        }
        owner.owner.deleteTagHolderView.setText(title);
        owner.owner.deleteTagHolderView.setVisibility(View.VISIBLE);
    }
}
