/*
 * Handles a finished calendar load. It looks up the one-click or default calendar in the loaded
 * list and makes that the activity's base calendar. It then refreshes the visible fragment and
 * only after that signals the optional completion callback, so the follow-up step already sees the
 * new base calendar.
 */
package tk.beldavio.ical;

import java.util.List;

import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;

class CalendarLoadCallback implements CalendarManager.CalendarsCallback {
	final StartActivity activity;
	final boolean reloadOnFailure;
	final StartActivity.LoadCompletion callback;

	CalendarLoadCallback(StartActivity activity, boolean reloadOnFailure,
			StartActivity.LoadCompletion callback) {
		this.activity = activity;
		this.reloadOnFailure = reloadOnFailure;
		this.callback = callback;
	}

	@Override
	public void onCalendarsLoaded(List<AndroidCalendar> calendars) {
		// reloadOnFailure goes to getOneClickCalendarOrDefault, and the result is matched against
		// the freshly loaded list.
		AndroidCalendar realCalendar = CalendarTools.findCalendarInList(
				activity.getOneClickCalendarOrDefault(reloadOnFailure), calendars);
		activity.setBaseCalendar(realCalendar);

		BaseCalendarFragment fragment = activity.getCurrentFragment();
		if (fragment != null)
			fragment.onRefresh();

		if (callback != null)
			callback.onFinished();
	}
}
