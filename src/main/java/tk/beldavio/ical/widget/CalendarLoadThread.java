/*
 * Runs the activity's removeOrphanWidgets on its own thread; any exception is caught and dropped,
 * ending the thread.
 */
package tk.beldavio.ical.widget;

class CalendarLoadThread extends Thread {
    final ConfigureWidgetActivity activity;

    CalendarLoadThread(ConfigureWidgetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            activity.removeOrphanWidgets();
        } catch (Exception e) {
        }
    }
}
