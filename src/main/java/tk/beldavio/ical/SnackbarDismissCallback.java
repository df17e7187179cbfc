/*
 * Turns off the first-open state through settings2 whenever the snackbar is dismissed, whatever
 * the dismissal event.
 */
package tk.beldavio.ical;

import android.support.design.widget.Snackbar;

class SnackbarDismissCallback extends Snackbar.Callback {
	final StartActivity activity;

	SnackbarDismissCallback(StartActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismissed(Snackbar snackbar, int event) {
		activity.settings2.disableFirstOpen();
	}
}
