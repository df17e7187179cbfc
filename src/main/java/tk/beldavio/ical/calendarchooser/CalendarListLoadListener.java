/*
 * After a successful create or edit result, ChooseCalendarFragment reloads the calendar list with
 * this callback. It looks up the calendar whose id the returned intent carries and, if found,
 * selects it in the fragment's calendar view and refreshes the edit, delete and continue buttons.
 */
package tk.beldavio.ical.calendarchooser;

import android.content.Intent;

import java.util.List;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;

/**
 * Callback which selects the calendar whose id is passed in the intent once the calendars are loaded.
 */
class CalendarListLoadListener implements CalendarManager.CalendarsCallback
{
	final ChooseCalendarFragment fragment;
	final Intent intent;

	CalendarListLoadListener(final ChooseCalendarFragment fragment, final Intent intent)
	{
		this.fragment = fragment;
		this.intent = intent;
	}

	@Override
	public void onCalendarsLoaded(final List<AndroidCalendar> calendars)
	{
		// A missing "id" extra yields 0L as the id searched for.
		AndroidCalendar selectedCal = CalendarTools
				.findCalendarInList(this.intent.getLongExtra("id", 0L), calendars);

		// If the calendar is not in the loaded list, the current selection and buttons are left as
		// they were.
		if (selectedCal != null)
		{
			this.fragment.calendarView.setCalendar(selectedCal);
			this.fragment.showEditButtons();
		}
	}
}
