/*
 * Captures the arguments of an early applyCalendar call and, when run, replays them through the
 * owner's updateCalendarView once the calendar view has been looked up.
 */
package tk.beldavio.ical;

import android.support.v4.app.Fragment;

import tk.beldavio.ical.model.models.AndroidCalendar;

class CalendarUpdateRunnable implements Runnable {
    final CalendarSelectionActivity owner;
    final AndroidCalendar calendar;
    final Fragment fragment;

    CalendarUpdateRunnable(CalendarSelectionActivity ownerP, final AndroidCalendar calendarP, final Fragment fragmentP) {
        owner = ownerP;
        calendar = calendarP;
        fragment = fragmentP;
    }

    @Override
    public void run() {
        owner.updateCalendarView(calendar, fragment);
    }
}
