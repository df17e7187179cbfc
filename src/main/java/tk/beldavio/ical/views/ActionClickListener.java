/*
 * Dialog button listener that, whichever button is pressed, asks the owning CalendarLoadListener's
 * calendar view to open its calendar picker.
 */
package tk.beldavio.ical.views;

import android.content.DialogInterface;

class ActionClickListener implements DialogInterface.OnClickListener {
    final CalendarLoadListener owner;

    ActionClickListener(final CalendarLoadListener calendarLoadListener) {
        this.owner = calendarLoadListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.owner.calendarView.openCalendarPicker();
    }
}
