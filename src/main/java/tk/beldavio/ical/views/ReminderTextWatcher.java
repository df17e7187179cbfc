/*
 * Connects an EditText to its PeriodicWidget: after every edit of the watched text, the owner
 * rechecks whether its warning shows. The before and during callbacks do nothing.
 */
package tk.beldavio.ical.views;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Updates the warning of the {@link PeriodicWidget} whenever its number changes.
 */
class ReminderTextWatcher implements TextWatcher {
	final PeriodicWidget owner;

	ReminderTextWatcher(PeriodicWidget owner) {
		this.owner = owner;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		this.owner.updateWarningVisibility();
	}
}
