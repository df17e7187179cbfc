package tk.beldavio.ical.views.reminder;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.icalimportexport.R;

/**
 * The reminder view is a row consisting of an editable time field,
 * a time unit spinner (minutes, hours, days, weeks), a reminder type spinner and a button.
 * {@link #getTimeInMillis()} retrieves the corresponding time in milliseconds.
 * The parent view handles clicks on the button via {@link #setOnClickListener(View.OnClickListener)}.
 *
 * @see Reminder
 * @see AndroidCalendar
 */
public class ReminderView extends LinearLayout {
	/**
	 * The button of this row.
	 */
	private ImageView button;

	/**
	 * The text field containing the numeric time value.
	 */
	private TextView timeField;

	/**
	 * Spinner for the selection of the unit (minutes, hours, etc.).
	 */
	private Spinner unitSpinner;

	/**
	 * This specifies the type of the reminder.
	 */
	private Spinner typeSpinner;

	public ReminderView(Context context, Reminder reminder) {
		super(context);
		this.setupViews(reminder);
	}

	public void updateTimeVisibility(AndroidCalendar calendar) {
		// Calendars without reminder-type support hide the type spinner with GONE, and getReminder
		// then always uses the alert type.
		this.typeSpinner.setVisibility(calendar.supportsReminderTypes() ? View.VISIBLE : View.GONE);
	}

	public ImageView getButton() {
		return button;
	}

	/**
	 * This generates a reminder object from the current state of this view.
	 * This is only a convenient way to store the {@link #getTimeInMillis()} and {@link #typeSpinner}
	 * selection.
	 *
	 * @return A corresponding {@link Reminder} instance as represented by this view.
	 */
	public Reminder getReminder() {
		int type;
		// Visibility is checked before the selection, so a hidden spinner still set to email
		// cannot produce an email reminder. Position 1 means email, matching the selection made in
		// setupViews; any other position means alert.
		if (this.typeSpinner.getVisibility() == View.GONE) {
			// The type spinner is hidden for this calendar; use the default type.
			type = Reminder.METHOD_ALERT;

		} else if (this.typeSpinner.getSelectedItemPosition() == 1) {
			type = Reminder.METHOD_EMAIL;
		} else {
			type = Reminder.METHOD_ALERT;
		}

		return new Reminder(this.getTimeInMillis(), type);
	}

	/**
	 * This retrieves the current value of the time field as milliseconds
	 * (in consideration of {@link #unitSpinner}).
	 * If the field is empty or no known unit is selected, this will return "0".
	 *
	 * @return The value in millis.
	 */
	public long getTimeInMillis() {
		if (TextUtils.isEmpty(this.timeField.getText())) {
			return 0;
		}

		// parseLong throws NumberFormatException for text that is not a long, such as "1.5" or a
		// value past the long range.
		long time = Long.parseLong(this.timeField.getText().toString());
		long modifier;

		// select the desired modifier.

		long itemId = this.unitSpinner.getSelectedItemId();
		// ArrayAdapter item ids equal positions, so these ids follow the order of
		// R.array.timeunits_reminder, 0 minutes to 3 weeks. These are the same indices setupViews
		// passes to setSelection.
		if (itemId == 0) {
			// minutes

			modifier = 1000 * 60;
		} else if (itemId == 1) {
			// hours

			modifier = 1000 * 60 * 60;
		} else if (itemId == 2) {
			// days

			modifier = 1000 * 60 * 60 * 24;
		} else if (itemId == 3) {

			// weeks
			modifier = 1000 * 60 * 60 * 24 * 7;
		} else {
			// unknown unit, the result will be zero
			modifier = 0;
		}

		// For example, 90 minutes gives 90 × 60,000 = 5,400,000 ms. The product is not
		// range-checked and wraps past the long range, about 15.2 billion weeks.
		return time * modifier;
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		// Null is passed straight through to clear the button's listener. Only the button receives
		// clicks; the row's own click listener is never set.
		if (listener == null) {
			this.button.setOnClickListener(listener);
		} else {
			this.button.setOnClickListener(new ReminderClickListener(this, listener));
		}
	}

	private void setupViews(Reminder reminder) {
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);

		// Inflating with this as root attaches the layout to this row, so the findViewById lookups
		// must come after it.
		LayoutInflater.from(this.getContext()).inflate(R.layout.view_reminder, this);
		this.unitSpinner = (Spinner) this.findViewById(R.id.view_reminder_item_timeunit);
		this.timeField = (TextView) this.findViewById(R.id.view_reminder_item_time);
		this.typeSpinner = (Spinner) this.findViewById(R.id.view_reminder_item_type);
		this.button = (ImageView) this.findViewById(R.id.view_reminder_item_button);

		ArrayAdapter<CharSequence> unitAdapter =
				ArrayAdapter.createFromResource(this.getContext(), R.array.timeunits_reminder,
						android.R.layout.simple_spinner_item
				);
		unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.unitSpinner.setAdapter(unitAdapter);

		ArrayAdapter<CharSequence> typeAdapter =
				ArrayAdapter.createFromResource(this.getContext(), R.array.type_reminder,
						android.R.layout.simple_spinner_item
				);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.typeSpinner.setAdapter(typeAdapter);

		// Without a reminder, the field stays empty and both spinners stay on their first entries,
		// so getTimeInMillis returns 0.
		if (reminder != null) {

			long time = reminder.getTimeInMs();

			// Units are tried from largest to smallest: 14 days shows as "2" weeks, while 2 days
			// (172,800,000 ms, not a multiple of 604,800,000) shows as "2" days. A time of 0 is a
			// multiple of a week and shows as 0 weeks.
			if (time % DateUtils.WEEK_IN_MILLIS == 0) {
				this.timeField.setText(Long.toString(time / DateUtils.WEEK_IN_MILLIS));
				this.unitSpinner.setSelection(3);

			} else if (time % DateUtils.DAY_IN_MILLIS == 0) {
				this.timeField.setText(Long.toString(time / DateUtils.DAY_IN_MILLIS));
				this.unitSpinner.setSelection(2);

			} else if (time % DateUtils.HOUR_IN_MILLIS == 0) {
				this.timeField.setText(Long.toString(time / DateUtils.HOUR_IN_MILLIS));
				this.unitSpinner.setSelection(1);

			} else {
				// Whole minutes only; 90,000 ms shows "1", so reading it back gives 60,000 ms.
				this.timeField.setText(Long.toString(time / DateUtils.MINUTE_IN_MILLIS));
				this.unitSpinner.setSelection(0);
			}

			if (reminder.getMethod() == Reminder.METHOD_EMAIL) {
				this.typeSpinner.setSelection(1);

			} else {
				this.typeSpinner.setSelection(0);
			}
		}
	}

	/**
	 * Sets an error on the time field of this reminder view
	 * and optionally moves the focus to it.
	 *
	 * @param changeFocus whether to change the focus or not
	 */
	public void showError(boolean changeFocus) {
		this.timeField.setError(this.getContext().getString(R.string.view_reminder_invalid));
		if (changeFocus) {
			this.timeField.requestFocus();
		}
	}

	public boolean isTimeAtLeast(long minimum) {
		if (TextUtils.isEmpty(this.timeField.getText())) {
			return false;
		}

		long timeInMillis = this.getTimeInMillis();
		// A zero result, from "0" or an unknown unit, fails even when minimum is 0 or less.
		if (timeInMillis == 0) {
			return false;
		}

		return timeInMillis >= minimum;

	}
}
