/*
 * Dialog click listener that makes the calendar fragment navigate back each time it fires; the
 * dialog and the pressed button index are ignored, so every button it is attached to behaves
 * alike.
 */
package tk.beldavio.ical.views.io;

import android.content.DialogInterface;

import tk.beldavio.ical.dashboard.BaseCalendarFragment;

class RefreshListener implements DialogInterface.OnClickListener {
	final InternetFavoriteView view;
	final BaseCalendarFragment navigator;

	RefreshListener(final InternetFavoriteView view, final BaseCalendarFragment navigator) {
		this.view = view;
		this.navigator = navigator;

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		navigator.navigateBack();
	}
}
