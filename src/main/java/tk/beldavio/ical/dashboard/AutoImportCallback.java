/*
 * Starts an automatic import once the device calendars are loaded. The calendar whose id was given
 * at construction is looked up in the loaded list. If found, it becomes the fragment's top
 * calendar, and the fragment's access confirmation then runs with the fragment's current input
 * adapter. If the id is missing from the list, only a log line is written and nothing is imported.
 */
package tk.beldavio.ical.dashboard;

import java.util.List;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;

class AutoImportCallback implements CalendarManager.CalendarsCallback {
    final private InsertFragment fragment;

    final private long calendarId;

    public AutoImportCallback(final InsertFragment fragment, final long calendarId) {
        this.fragment = fragment;
        this.calendarId = calendarId;
    }

    @Override
    public void onCalendarsLoaded(final List<AndroidCalendar> navigationParamsList) {
        AndroidCalendar androidCalendar =
                CalendarTools.findCalendarInList(calendarId, navigationParamsList);
        if (androidCalendar != null) {
            // The found calendar is set as top calendar before the import starts.
            fragment.setTopCalendar(androidCalendar);
            InsertFragment.logger.info("Autoimport starting.");
            fragment.confirmAccessAndRun(fragment.inputAdapter);
        } else {
            InsertFragment.logger.info("Cannot start autoimport, calendar not there!");
        }
    }
}
