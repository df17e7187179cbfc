/*
 * Trust manager for server chains that asks the user about certificates the persistent store does
 * not trust. checkServerTrusted walks the chain from its last certificate to its first and
 * validates each one alone against the store, excluding itself. A certificate that validates is
 * persisted; one that fails goes to execute, where REJECT aborts the whole chain, PERSIST stores
 * the certificate and any other result accepts it once. Client chains are always refused.
 */
package tk.beldavio.android.utils.tls;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import tk.beldavio.android.utils.UIUserInteraction;

public abstract class InteractiveTrustManager extends UIUserInteraction<X509Certificate, UIUserInteraction.RESULT, CertificateException>
        implements X509TrustManager {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(InteractiveTrustManager.class);
    /**
     * 60 * 1000 = 60000 milliseconds, handed to the superclass constructor.
     */
    private static int DEFAULT_TIMEOUT = 60 * 1000;

    public InteractiveTrustManager() {
        this(DEFAULT_TIMEOUT);
    }

    public InteractiveTrustManager(int timeoutInMilliSeconds) {
        super(timeoutInMilliSeconds);
    }

    /**
     * By default this refuses by throwing; a subclass overrides it to return a RESULT for the
     * certificate.
     */
    protected RESULT promptUser(X509Certificate certificate) throws CertificateException {
        throw new CertificateException("Certificate could not be validated.");
    }

    @Override
    protected RESULT computeResult(X509Certificate payload) throws CertificateException {
        return promptUser(payload);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("No client trust checking supported…");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // For a three-certificate chain the indexes run 2, 1, 0, and each certificate is checked
        // as a one-element chain.
        for (int i = chain.length - 1; i >= 0; i--) {
            final X509Certificate cert = chain[i];
            try {
                if (persistentStore != null) {
                    // Passing this excludes this manager from the store's composite, so a check
                    // that reaches the store's extra trust manager cannot call back into this
                    // method.
                    persistentStore.validateWith(new X509Certificate[]{cert}, authType, this);
                    // A certificate that validates is also persisted, which rewrites the keystore
                    // file and rebuilds the store's delegate.
                    persistCertificate(cert);
                }
            } catch (Exception e) {
                // Any exception from validation leads to a prompt for this one certificate; the
                // remaining certificates are still processed afterwards.
                final RESULT result = execute(cert);
                if (RESULT.REJECT == result) {
                    LOG.debug("User rejected certificate.");
                    CertificateUtils.logCertificate("Trust rejected by user", cert, LOG);
                    throw new CertificateException("Certificate was rejected.");
                } else if (RESULT.PERSIST == result) {
                    persistCertificate(cert);
                } else {
                    // Log only, do not persist the certificate.
                    CertificateUtils.logCertificate("Trust accepted temporarily by user", cert, LOG);
                }
            }
        }
    }

    /**
     * Errors are logged and not rethrown, so a storage failure does not fail the trust check.
     */
    private void persistCertificate(X509Certificate cert) {
        CertificateUtils.logCertificate("Will be persisted", cert, LOG);
        try {
            if (persistentStore != null)
                persistentStore.persistCertificate(cert);
            LOG.debug("Stored certificate {}", cert);
        } catch (Exception e) {
            LOG.error("Certificate persisting failed certificate…", e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // not supported.
        return null;
    }

    /**
     * Optional; stays null until setPersistentStore is called.
     */
    private PersistentTrustManager persistentStore;

    public void setPersistentStore(PersistentTrustManager persistentStore) {
        this.persistentStore = persistentStore;
    }
}
