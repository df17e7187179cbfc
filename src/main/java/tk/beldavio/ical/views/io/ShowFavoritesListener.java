/*
 * Dialog click listener that, for any button it is attached to, asks the calendar fragment to open
 * EncryptionFragment with a new empty Bundle, passing 0 and true as the remaining navigation
 * arguments.
 */
package tk.beldavio.ical.views.io;

import android.content.DialogInterface;
import android.os.Bundle;

import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.settings.EncryptionFragment;

class ShowFavoritesListener implements DialogInterface.OnClickListener {
	final InternetFavoriteView view;
	final BaseCalendarFragment navigator;

	ShowFavoritesListener(final InternetFavoriteView view, final BaseCalendarFragment navigator) {
		this.view = view;
		this.navigator = navigator;

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		navigator.openFragment(EncryptionFragment.class, new Bundle(), 0, true);
	}
}
