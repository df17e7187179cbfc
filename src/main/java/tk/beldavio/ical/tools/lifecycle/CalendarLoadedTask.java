/*
 * Runs on the manager's handler after a background load finishes, and hands the loaded list to the
 * manager for delivery, or an empty list if the load returned null.
 */
package tk.beldavio.ical.tools.lifecycle;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.model.models.AndroidCalendar;

class CalendarLoadedTask implements Runnable {

    final private CalendarManager manager;

    final private List<AndroidCalendar> calendars;

    CalendarLoadedTask(CalendarManager manager, List<AndroidCalendar> calendars) {
        this.manager = manager;
        this.calendars = calendars;
    }

    @Override
    public void run() {
        // Cleared before delivery because startLoadIfDirty only starts another load while loading
        // is false.
        manager.loading = false;

        List<AndroidCalendar> calendars = this.calendars;
        if (calendars == null) {
            CalendarManager.logger.error("Calendar list was null.");
            calendars = new ArrayList<AndroidCalendar>();
        } else {
            CalendarManager.logger.debug("Loaded calendars: {}", this.calendars.size());
        }

        manager.deliverCalendars(calendars);

    }
}
