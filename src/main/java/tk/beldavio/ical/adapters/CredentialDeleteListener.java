/*
 * Dialog button handler that passes the delete of one credential profile to the favourites
 * adapter's listener, along with that adapter. It ignores which button was pressed and does not
 * dismiss the dialog itself.
 */
package tk.beldavio.ical.adapters;

import android.content.DialogInterface;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;

class CredentialDeleteListener implements DialogInterface.OnClickListener {
	final CredentialFavoritesAdapter outer;
	final CredentialInputAdapter adapter;

	CredentialDeleteListener(final CredentialFavoritesAdapter credentialFavoritesAdapter, final CredentialInputAdapter adapter) {
		this.outer = credentialFavoritesAdapter;
		this.adapter = adapter;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		this.outer.listener.onDelete(this.adapter, this.outer);
	}
}
