package tk.beldavio.ical.views;

import android.view.View;
import android.widget.AdapterView;

import tk.beldavio.ical.model.models.AndroidCalendar;

/**
 * Listener for calendar picking.
 *
 * @see tk.beldavio.ical.model.models.AndroidCalendar
 */
class CalendarItemClickListener implements AdapterView.OnItemClickListener {
	final CalendarLoadListener owner;

	/**
	 * Basic constructor.
	 *
	 * @param owner The {@link CalendarLoadListener} that created this listener.
	 */
	CalendarItemClickListener(CalendarLoadListener owner) {
		this.owner = owner;
	}

	/**
	 * Update the calendarView and notify
	 * its change listener if available.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView,
	                        View view,
	                        int position,
	                        long l) {
		// The cast relies on the adapter holding only AndroidCalendar items, as the one built in
		// CalendarLoadListener does.
		AndroidCalendar selectedCalendar =
				(AndroidCalendar) adapterView.getAdapter().getItem(position);
		// The view is updated first, so the change listener already sees the new calendar when it
		// is notified.
		this.owner.calendarView.setCalendar(selectedCalendar);

		if (this.owner.calendarView.changeListener != null) {
			this.owner.calendarView.changeListener.onCalendarSelected(selectedCalendar);
		}
	}
}
