package tk.beldavio.ical.views.reminder;

import android.view.View;

/**
 * This is just a wrapper for the given {@link View.OnClickListener}.
 * Instead of the clicked button, the listener receives the whole {@link ReminderView}.
 * @see ReminderView#setOnClickListener(View.OnClickListener)
 */
class ReminderClickListener implements View.OnClickListener {
	final ReminderView reminderView;
	final View.OnClickListener listener;

	ReminderClickListener(ReminderView reminderView, View.OnClickListener listener) {
		this.reminderView = reminderView;
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// The clicked view v is ignored. The listener always receives the whole ReminderView, so
		// it can tell which row was clicked.
		this.listener.onClick(this.reminderView);
	}
}
