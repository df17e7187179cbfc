package tk.beldavio.ical.views;

import java.util.List;

import tk.beldavio.ical.adapters.CalendarListAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;

/**
 * Listener instance being notified if loading of local calendars finished.
 * Will start a Dialog for selecting a calendar.
 *
 * @see tk.beldavio.ical.model.models.AndroidCalendar
 */
class CalendarLoadListener implements CalendarManager.CalendarsCallback {
	final CalendarView calendarView;

	/**
	 * Basic constructor.
	 *
	 * @param calendarView The {@link CalendarView} instance that owns
	 *                     this listener.
	 */
	CalendarLoadListener(CalendarView calendarView) {
		this.calendarView = calendarView;
	}

	/**
	 * Creates a dialog for picking a calendar.
	 * If the list is empty and editing is not prevented, no dialog is shown;
	 * the calendar view is notified instead when a change listener is set.
	 *
	 * @param androidCalendars List of calendars available on the device.
	 */
	@Override
	public void onCalendarsLoaded(List<AndroidCalendar> androidCalendars) {
		// With no calendars and editing allowed, no chooser is shown, and openCalendarPicker runs
		// only when a change listener exists. With editing prevented, an empty chooser is still
		// shown.
		if (androidCalendars.size() <= 0 && !this.calendarView.preventEdit) {
			if (this.calendarView.changeListener != null) {
				this.calendarView.openCalendarPicker();
			}
		} else {
			CalendarListAdapter adapter =
					new CalendarListAdapter(this.calendarView.getContext());
			adapter.setItems(androidCalendars);

			ActionClickListener actionListener;

			// The action button is only wired when a change listener can take the result and
			// editing is allowed; otherwise null is passed.
			if (this.calendarView.changeListener != null &&
					!this.calendarView.preventEdit) {
				actionListener = new ActionClickListener(this);
			} else {
				actionListener = null;
			}

			// The cancel listener is attached to the dialog this returns, so backing out reports a
			// canceled selection.
			DialogFactory.createCalendarChooserDialog(
					this.calendarView.getContext(),
					adapter,
					new CalendarItemClickListener(this),
					actionListener)
					.setOnCancelListener(new CalendarCancelListener(this));
		}
	}
}
