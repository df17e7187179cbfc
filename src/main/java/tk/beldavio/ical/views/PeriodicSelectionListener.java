package tk.beldavio.ical.views;

import android.view.View;
import android.widget.AdapterView;

/**
 * Handles selections in the spinner of the {@link PeriodicWidget}.
 * It will update the visibility of the time field and the warning.
 *
 * @see PeriodicWidget
 */
class PeriodicSelectionListener implements
		AdapterView.OnItemSelectedListener {
	final PeriodicWidget owner;

	/**
	 * Basic constructor.
	 *
	 * @param owner The {@link PeriodicWidget} instance that owns this listener.
	 */
	PeriodicSelectionListener(PeriodicWidget owner) {
		this.owner = owner;
	}

	/**
	 * Updates the visibility of the warning and the time field.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapterView,
	                           View view,
	                           int position,
	                           long l) {
		// Unless required, the time field is only shown for entries other
		// than the first one.

		if (!this.owner.required) {
			// INVISIBLE keeps the field's space, so the row does not shift when switching between
			// the first entry and the others.
			this.owner.timeEditText.setVisibility(
					(position == 0) ? View.INVISIBLE : View.VISIBLE);
			// A stale error from an earlier entry is cleared. When required, visibility and error
			// are left untouched.
			this.owner.timeEditText.setError(null);
		}

		// Update the visibility of the warning
		this.owner.updateWarningVisibility();
	}

	/**
	 * Nothing to do.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}
}
