/*
 * Receives the calendar list that the schedule-loading task requested. It stores the list on that
 * task first and only then releases the latch, so the task's waiting background thread finds the
 * list set when it resumes.
 */
package tk.beldavio.ical.schedule;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;

class CalendarListCallback
  implements CalendarManager.CalendarsCallback {
  final ScheduleOverviewFragment.LoadSchedulesTask parentTask;
  final CountDownLatch    latch;

  CalendarListCallback(ScheduleOverviewFragment.LoadSchedulesTask parentTask, CountDownLatch latch) {
    this.parentTask = parentTask;
    this.latch = latch;
  }

  @Override
  public void onCalendarsLoaded(List<AndroidCalendar> calendars) {
    parentTask.setCalendars(calendars);
    // This must come after setCalendars: with CountDownLatch, writes made before countDown are
    // visible to the thread returning from await.
    latch.countDown();
  }
}
