package tk.beldavio.ical.adapters;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.tools.DialogFactory;

/**
 * Callback for renaming a credential profile; cancelling leaves the profile unchanged.
 */
class CredentialCallbackListener implements DialogFactory.InputCallback {
	final CredentialFavoritesAdapter outer;
	final CredentialInputAdapter adapter;

	CredentialCallbackListener(final CredentialFavoritesAdapter outer, final CredentialInputAdapter adapter) {
		this.outer = outer;
		this.adapter = adapter;
	}

	@Override
	public void onCancel() {
		// intentionally blank
	}

	@Override
	public void onInput(final String newTitle) {
		// The name is set before the listener is told, so onChanged saves the new name; the list
		// then redraws.
		this.adapter.setProfileName(newTitle);
		this.outer.listener.onChanged(this.adapter);
		this.outer.notifyDataSetChanged();
	}
}
