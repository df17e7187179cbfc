/*
 * Confirm handler for CaldavCreateFragment's unconnect dialog. With nothing selected, it runs
 * CreateAccountTask so that collectCalendarChanges applies the removals. Otherwise it opens the
 * setup chooser with the current selection.
 */
package tk.beldavio.ical.caldav.setup;

import android.content.DialogInterface;

import java.util.Set;

class SelectionDialogListener implements DialogInterface.OnClickListener {
    final CaldavCreateFragment caldavCreateFragment;
    final Set selected;

    SelectionDialogListener(CaldavCreateFragment caldavCreateFragment, Set selected) {
        this.caldavCreateFragment = caldavCreateFragment;
        this.selected = selected;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (selected.size() == 0) {
            caldavCreateFragment.createTask.execute();
        } else {
            caldavCreateFragment.openCalendarChooser();
        }
    }
}
