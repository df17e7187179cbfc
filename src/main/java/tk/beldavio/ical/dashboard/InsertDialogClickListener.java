/*
 * Dialog listener that forwards any button press to the start activity's calendar view as a click
 * with a null view.
 */
package tk.beldavio.ical.dashboard;

import android.content.DialogInterface;

class InsertDialogClickListener implements DialogInterface.OnClickListener {

    private final InsertFragment insertFragment;

    InsertDialogClickListener(InsertFragment insertFragment) {

        this.insertFragment = insertFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The dialog and the pressed button are not used; only the null view reaches the calendar
        // view.
        insertFragment.getStartActivity().getCalendarView().onClick(null);
    }
}
