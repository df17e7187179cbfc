package tk.beldavio.ical.views;

import android.app.TimePickerDialog;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * Is called when a time has been set for the interval.
 *
 * @see IntervalWidget
 */
class IntervalTimeSetListener implements TimePickerDialog.OnTimeSetListener {
	// The parent widget containing the interval
	final IntervalWidget widget;
	/**
	 * The label displaying the time in the interval that is currently being
	 * edited.
	 */
	final TextView timeLabel;

	/**
	 * The constructor of this listener instance takes a parent widget and the
	 * label that should be updated.
	 *
	 * @param widget The {@link IntervalWidget} instance that contains the
	 *               interval.
	 * @param timeLabel The label that should be used to display the time.
	 */
	IntervalTimeSetListener(IntervalWidget widget, TextView timeLabel) {
		this.widget = widget;
		this.timeLabel = timeLabel;
	}

	/**
	 * Sets the time on the label according to the chosen value
	 * and checks the interval again.
	 */
	@Override
	public void onTimeSet(TimePicker timePicker, int hour, int minute) {
		// The label is updated before validation so isIntervalValid checks the newly chosen time.
		// Its return value is not used here.
		this.widget.setTimeText(hour, minute, this.timeLabel);
		this.widget.isIntervalValid();
	}
}
