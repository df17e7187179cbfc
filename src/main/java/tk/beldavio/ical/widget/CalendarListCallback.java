/*
 * Receives the Android calendar list loaded by CalendarManager, stores it on the WidgetDataLoader
 * it was built with, then counts down the latch. The list is assigned before countDown, so a
 * thread returning from await on that latch sees it.
 */
package tk.beldavio.ical.widget;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;

class CalendarListCallback implements CalendarManager.CalendarsCallback {
    final ConfigureWidgetActivity.WidgetDataLoader loaderTask;

    final CountDownLatch latch;

    CalendarListCallback(ConfigureWidgetActivity.WidgetDataLoader loaderTask, CountDownLatch latch) {
        this.loaderTask = loaderTask;
        this.latch = latch;
    }

    @Override
    public void onCalendarsLoaded(List<AndroidCalendar> calendars) {
        loaderTask.calendars = calendars;
        latch.countDown();
    }
}
