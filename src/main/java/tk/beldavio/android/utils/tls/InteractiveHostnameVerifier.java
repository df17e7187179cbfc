/*
 * Hostname verifier that falls back to asking the user when the delegate verifier rejects a host.
 * It first checks the delegate, then a certificate stored under "Hostnameverification:<host>"
 * compared byte for byte with the peer's first certificate. Only then does it call execute with
 * the host and session. REJECT or any Throwable denies the host, PERSIST stores the peer
 * certificate under that alias, and any other result accepts the host for this call only.
 */
package tk.beldavio.android.utils.tls;

import android.util.Pair;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import tk.beldavio.android.utils.UIUserInteraction;

public abstract class InteractiveHostnameVerifier extends UIUserInteraction<Pair<String, SSLSession>, UIUserInteraction.RESULT,
        Throwable> implements HostnameVerifier {

    /**
     * 60 * 1000 = 60000 milliseconds, handed to the superclass constructor.
     */
    private static int DEFAULT_TIMEOUT = 60 * 1000;
    private HostnameVerifier delegate;
    private PersistentTrustManager keyStore;

    public InteractiveHostnameVerifier(HostnameVerifier delegateVerifier, PersistentTrustManager keyStore) {
        this(delegateVerifier, keyStore, DEFAULT_TIMEOUT);
    }

    public InteractiveHostnameVerifier(HostnameVerifier delegateVerifier, PersistentTrustManager keyStore, int timeoutInMilliSeconds) {
        super(timeoutInMilliSeconds);
        this.delegate = delegateVerifier;
        this.keyStore = keyStore;
    }

    /**
     * Compares the DER encodings of the stored certificate and the leaf (index 0 of the peer
     * chain). Any failure, such as an unverified peer, yields false, so verify goes on to prompt.
     */
    private boolean isKnownCertificate(String hostname, SSLSession sslSession) {
        try {
            final X509Certificate storedCert = keyStore.getCertificate("Hostnameverification:" + hostname);
            if (storedCert == null)
                return false;
            final X509Certificate connectionCert = (X509Certificate) sslSession.getPeerCertificates()[0];

            return Arrays.equals(storedCert.getEncoded(), connectionCert.getEncoded());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores only the leaf certificate; errors are swallowed, so a storage failure does not change
     * the verification result.
     */
    private void rememberCertificate(String hostname, SSLSession sslSession) {
        try {

            final X509Certificate storedCert = (X509Certificate) sslSession.getPeerCertificates()[0];
            keyStore.persistCertificateWithAlias("Hostnameverification:" + hostname, storedCert);

        } catch (Exception e) {}
    }

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        if (delegate.verify(hostname, sslSession))
            return true;
        if (isKnownCertificate(hostname, sslSession))
            return true;
        try {
            // Any Throwable from the interaction leads to rejection through the catch below.
            final RESULT result = execute(new Pair<String, SSLSession>(hostname, sslSession));
            if (RESULT.REJECT == result)
                return false;
            if (RESULT.PERSIST == result)
                rememberCertificate(hostname, sslSession);

            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
