/*
 * Guava predicate that accepts a credential adapter unless its type is EMAIL or DOCUMENT_SAVE, so
 * filtering a collection with it drops exactly those two kinds of adapter.
 */
package tk.beldavio.ical.views.io;

import com.google.common.base.Predicate;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE;

class NotEmailOrSavePredicate implements Predicate<CredentialInputAdapter> {
	final InternetFavoriteView view;

	NotEmailOrSavePredicate(final InternetFavoriteView view) {
		this.view = view;
	}

	@Override
	public boolean apply(final CredentialInputAdapter credentialInputAdapter) {
		final TYPE type = credentialInputAdapter.getType();
		return type != TYPE.EMAIL && type != TYPE.DOCUMENT_SAVE;
	}
}
