/*
 * Runs one batch chunk on a ResolverProvider's ContentResolver for BatchUtils, passing the
 * authority through and rethrowing any failure unchanged.
 */
package tk.beldavio.ical.tools.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;

import java.util.ArrayList;

class ResolverBatchApplier implements BatchUtils.BatchApplier {
	final ResolverProvider provider;

	ResolverBatchApplier(ResolverProvider resolver) {
		this.provider = resolver;
	}

	@Override
	public ContentProviderResult[] applyBatch(String authority, ArrayList<ContentProviderOperation> operations) {
		try {
			// Each chunk goes to the resolver under the same authority.
			return provider.resolver.applyBatch(authority, operations);
		} catch (Throwable t) {
			// passes the checked exceptions of applyBatch on unchanged
			throw sneakyThrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
