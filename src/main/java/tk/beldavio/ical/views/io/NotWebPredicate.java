/*
 * Guava predicate that accepts every credential adapter whose type differs from WEB, so callers
 * can use it to filter web entries out of a collection.
 */
package tk.beldavio.ical.views.io;

import com.google.common.base.Predicate;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;

class NotWebPredicate implements Predicate<CredentialInputAdapter> {

	final InternetFavoriteView view;

	NotWebPredicate(final InternetFavoriteView view) {
		this.view = view;
	}

	@Override
	public boolean apply(final CredentialInputAdapter input) {
		return input.getType() != CredentialInputAdapter.TYPE.WEB;
	}
}
