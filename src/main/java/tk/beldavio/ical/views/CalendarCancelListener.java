package tk.beldavio.ical.views;

import android.content.DialogInterface;

/**
 * Listener for canceling the calendar picking dialog.
 * Used to notify about a canceled calendar selection.
 */
class CalendarCancelListener implements DialogInterface.OnCancelListener {
	final CalendarLoadListener owner;

	/**
	 * Basic constructor.
	 *
	 * @param owner The {@link CalendarLoadListener} that created this listener.
	 */
	CalendarCancelListener(CalendarLoadListener owner) {
		this.owner = owner;
	}

	/**
	 * Notify about the canceled calendar selection if possible.
	 */
	@Override
	public void onCancel(DialogInterface dialogInterface) {
		// The change listener is optional; without one, canceling keeps the current calendar and
		// notifies nobody.
		if (this.owner.calendarView.changeListener != null) {
			this.owner.calendarView.changeListener.onCalendarCleared();
		}
	}
}
