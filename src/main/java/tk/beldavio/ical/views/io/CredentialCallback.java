/*
 * Receives the text typed into an input dialog, stores it as the profile name on the held
 * credential adapter, and passes that adapter to the view's addFavorite; cancelling adds nothing.
 */
package tk.beldavio.ical.views.io;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.tools.DialogFactory;

class CredentialCallback implements DialogFactory.InputCallback {

	final CredentialInputAdapter adapter;
	final InternetFavoriteView view;

	CredentialCallback(final InternetFavoriteView view, final CredentialInputAdapter adapter) {
		this.view = view;
		this.adapter = adapter;
	}

	@Override
	public void onInput(String input) {
		adapter.setProfileName(input);

		view.addFavorite(adapter);
	}

	@Override
	public void onCancel() {

	}
}
