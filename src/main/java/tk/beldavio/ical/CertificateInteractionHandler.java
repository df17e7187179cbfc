/*
 * Shows certificate trust decisions to the user: the certificate and the result holder are handed
 * to a dialog, and the user's choice comes back through the callback.
 */
package tk.beldavio.ical;

import android.content.Context;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import tk.beldavio.android.utils.UIUserInteraction;
import tk.beldavio.android.utils.tls.InteractiveTrustManager;
import tk.beldavio.ical.tools.DialogFactory;

class CertificateInteractionHandler extends InteractiveTrustManager {

	final ICalApplication application;

	CertificateInteractionHandler(final ICalApplication application) {
		this.application = application;
	}

	/**
	 * No check is done here; the caller gets its answer only through the callback given to the
	 * dialog.
	 */
	@Override
	public void executeOnUiThread(final Context ctx,
								  final UIUserInteraction<X509Certificate, UIUserInteraction.RESULT, CertificateException>.ResultHolder callback,
								  final X509Certificate obj) {
		DialogFactory.showCertificateDialog(ctx, obj, callback);
	}

}
