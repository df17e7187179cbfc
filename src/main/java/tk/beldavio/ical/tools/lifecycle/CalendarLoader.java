/*
 * A background thread that runs the manager's blocking calendar load off the caller's thread.
 */
package tk.beldavio.ical.tools.lifecycle;

class CalendarLoader extends Thread {

    final private CalendarManager manager;

    CalendarLoader(CalendarManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.loadCalendars();
    }

}
