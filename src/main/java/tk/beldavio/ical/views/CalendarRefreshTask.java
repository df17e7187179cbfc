package tk.beldavio.ical.views;

/**
 * Wraps calendarView.updateEditText(true) as a Runnable so it can be posted for later.
 */
class CalendarRefreshTask implements Runnable {
    final CalendarView calendarView;

    CalendarRefreshTask(final CalendarView calendarView) {
        this.calendarView = calendarView;
    }

    @Override
    public void run() {
        this.calendarView.updateEditText(true);
    }
}
