/*
 * Runs one batch chunk on a ClientProvider's ContentProviderClient for BatchUtils, rethrowing any
 * failure unchanged and unwrapped.
 */
package tk.beldavio.ical.tools.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;

import java.util.ArrayList;

class ClientBatchApplier implements BatchUtils.BatchApplier {
	final ClientProvider provider;

	ClientBatchApplier(ClientProvider resolver) {
		this.provider = resolver;
	}

	@Override
	public ContentProviderResult[] applyBatch(String authority, ArrayList<ContentProviderOperation> operations) {
		try {
			// authority is not used, because the client call takes only the operations.
			return provider.client.applyBatch(operations);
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
