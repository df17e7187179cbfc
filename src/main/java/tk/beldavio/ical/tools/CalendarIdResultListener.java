/*
 * Writes the selected calendar's id into the first slot of a shared one-element array on any
 * click, so the code that built the dialog can read it afterwards. With no calendar selected it
 * stores 0.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

import tk.beldavio.ical.views.CalendarView;

class CalendarIdResultListener implements DialogInterface.OnClickListener {
    final long[] result;
    final CalendarView calendarView;

    CalendarIdResultListener(long[] result, CalendarView calendarView) {
        this.result = result;
        this.calendarView = calendarView;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        result[0] = calendarView.getCalendar() != null ? calendarView.getCalendar().getId() : 0;
    }
}
