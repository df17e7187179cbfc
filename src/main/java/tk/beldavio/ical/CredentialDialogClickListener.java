/*
 * Reloads calendars for the credential adapter it was built with, passing false as the reload
 * flag, whichever dialog button was pressed, since which is ignored.
 */
package tk.beldavio.ical;

import android.content.DialogInterface;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;

class CredentialDialogClickListener implements DialogInterface.OnClickListener {
	final StartActivity activity;
	final CredentialInputAdapter adapter;

	CredentialDialogClickListener(StartActivity activity, CredentialInputAdapter adapter) {
		this.activity = activity;
		this.adapter = adapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.loadCalendarsForAdapter(adapter, false);
	}
}
