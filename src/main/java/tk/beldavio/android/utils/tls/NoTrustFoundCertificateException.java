package tk.beldavio.android.utils.tls;

import java.security.cert.CertificateException;

/**
 * Thrown by the trust managers when no trust manager accepts a certificate chain.
 */
public class NoTrustFoundCertificateException extends CertificateException {

    public NoTrustFoundCertificateException() {
        super("No trust manager trusts the certificate chain.");
    }
}
