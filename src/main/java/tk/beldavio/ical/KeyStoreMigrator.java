/*
 * Moves a keystore file from its old cache-directory location to the application's key store file,
 * then delegates to the inherited loadKeyStore.
 */
package tk.beldavio.ical;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

import javax.net.ssl.X509TrustManager;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.android.utils.tls.PersistentTrustManager;

class KeyStoreMigrator extends PersistentTrustManager {
	final ICalApplication application;

	KeyStoreMigrator(final ICalApplication application, final File keyStorePath,
					 final char[] keyStorePassword, final X509TrustManager defaultTrustManager) {
		super(keyStorePath, keyStorePassword, defaultTrustManager);
		this.application = application;
	}

	@Override
	protected KeyStore loadKeyStore() {
		// previous version placed the keystore in the cache directory
		final File previousFile = new File(application.getCacheDir(), "keystore");
		// When no old file exists, this is just the base loader.
		if (previousFile.exists()) {
			ICalApplication.LOG.info("Transfering keystore file from: {} to {}", previousFile,
					application.getKeyStoreFile());
			// Copy failures are only logged, and the old file is deleted either way, so a failed
			// copy is not tried again on a later load.
			try {
				IoUtils.copy(new FileInputStream(previousFile),
						new FileOutputStream(application.getKeyStoreFile()), 1024, true);
			} catch (final Exception e) {
				ICalApplication.LOG.info("Error happened: {}", e);
				// ignore any errors, we actually just want to transfer the
				// KeyStore
			}
			IoUtils.deleteFile(previousFile);
		}

		return super.loadKeyStore();
	}
}
