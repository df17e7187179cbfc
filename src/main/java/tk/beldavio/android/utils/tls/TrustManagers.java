/*
 * Obtains X509TrustManagers from a TrustManagerFactory that uses the platform's default algorithm.
 * getX509TrustManagers initializes a factory with one KeyStore, where null means the platform
 * default trust store, and keeps only the X509 managers. getAllTrustManagers returns the managers
 * for the given store and, when a store is given, appends those for the default store. Failures
 * are rethrown as NoX509TrustStoreException.
 */
package tk.beldavio.android.utils.tls;

import java.security.KeyStore;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustManagers {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TrustManagers.class);

    public static List<X509TrustManager> getAllTrustManagers(KeyStore caKeyStore) throws NoX509TrustStoreException {

        List<X509TrustManager> trustManagers;
        try {
            trustManagers = getX509TrustManagers(caKeyStore);
            // A null store already yields the defaults, so they are not added a second time.
            if (null != caKeyStore)
                trustManagers.addAll(getX509TrustManagers(null));

            return trustManagers;
        } catch (Exception e) {
            throw new NoX509TrustStoreException("Error occured during initialization.", e);
        }
    }

    /**
     * The "No X509TrustManager found" exception thrown inside the try is caught by the catch below
     * and rewrapped, so callers receive it as the cause.
     */
    public static List<X509TrustManager> getX509TrustManagers(KeyStore trustStore) throws NoX509TrustStoreException {
        try {
            List<X509TrustManager> x509Managers = new LinkedList<X509TrustManager>();
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
                    .getDefaultAlgorithm());
            // init(null) makes the factory use the platform default trust store.
            trustManagerFactory.init(trustStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    x509Managers.add((X509TrustManager) trustManager);
                }
            }
            if (x509Managers.size() == 0) {
                throw new NoX509TrustStoreException("No X509TrustManager found...");
            }
            LOG.debug("Found managers: {} inkeystore: {}, {}", new Object[]{x509Managers.size(), trustStore, x509Managers});
            return x509Managers;
        } catch (Exception e) {
            throw new NoX509TrustStoreException("Error occured during initialization.", e);
        }
    }
}
