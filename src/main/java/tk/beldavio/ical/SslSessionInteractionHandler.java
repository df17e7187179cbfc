/*
 * Sends hostname-verification failures to the user: the interactive verifier's UI step shows a
 * dialog with the hostname and the peer's first certificate, and the answer returns through the
 * result holder.
 */
package tk.beldavio.ical;

import android.content.Context;
import android.util.Pair;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import tk.beldavio.android.utils.UIUserInteraction;
import tk.beldavio.android.utils.tls.InteractiveHostnameVerifier;
import tk.beldavio.android.utils.tls.PersistentTrustManager;
import tk.beldavio.ical.tools.DialogFactory;

class SslSessionInteractionHandler extends InteractiveHostnameVerifier {
	final ICalApplication application;

	SslSessionInteractionHandler(final ICalApplication application,
								 final HostnameVerifier delegate, final PersistentTrustManager persistentTrustManager) {
		super(delegate, persistentTrustManager);
		this.application = application;
	}

	@Override
	public void executeOnUiThread(final Context ctx,
								  final UIUserInteraction<Pair<String, SSLSession>, UIUserInteraction.RESULT, Throwable>.ResultHolder callback,
								  final Pair<String, SSLSession> params) {
		// If the certificate can't be read, for example because the peer is unverified, the chain
		// is empty or the certificate is not X.509, the connection is rejected instead of showing
		// the dialog.
		try {
			DialogFactory.showUnverifiedHostnameDialog(ctx, params.first,
					(X509Certificate) params.second.getPeerCertificates()[0], callback);
		} catch (final Exception e) {
			callback.setResult(UIUserInteraction.RESULT.REJECT);
		}
	}

	/**
	 * The non-interactive answer is always REJECT.
	 */
	@Override
	protected UIUserInteraction.RESULT computeResult(final Pair<String, SSLSession> params) {
		return UIUserInteraction.RESULT.REJECT;
	}
}
