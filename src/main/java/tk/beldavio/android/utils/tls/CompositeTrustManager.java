/*
 * Combines several X509TrustManagers so that a chain is trusted as soon as any one of them accepts
 * it, trying them in list order. The accepted issuers of all members are merged once at
 * construction. checkTrustExcluding lets a caller skip one member;
 * PersistentTrustManager.validateWith passes that exclusion through, and InteractiveTrustManager
 * uses it to exclude itself.
 */
package tk.beldavio.android.utils.tls;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

class CompositeTrustManager implements X509TrustManager {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CompositeTrustManager.class);
    /**
     * Order matters because the first member that accepts ends the search; the caller's list is
     * kept by reference.
     */
    private List<X509TrustManager> trustManagers;
    /**
     * Snapshot taken in the constructor; later changes in members' issuers are not reflected.
     */
    private X509Certificate[] acceptedIssuers;

    CompositeTrustManager(List<X509TrustManager> trustManagers) {
        this.trustManagers = trustManagers;
        List<X509Certificate> issuers = new LinkedList<X509Certificate>();

        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                X509Certificate[] acceptedIssuers = ((X509TrustManager) tm).getAcceptedIssuers();
                // Members that return null or an empty array add no issuers.
                if (null != acceptedIssuers && acceptedIssuers.length != 0) {
                    issuers.addAll(Arrays.asList(acceptedIssuers));
                }
            }
        }
        this.acceptedIssuers = new X509Certificate[issuers.size()];
        issuers.toArray(acceptedIssuers);

        LOG.debug("Found accepted issuers: {}", Arrays.asList(this.acceptedIssuers));
    }

    /**
     * Compares by identity, so only that exact instance is skipped; checkServerTrusted passes
     * null, so every member is tried. Throws only after every other member has rejected the chain.
     */
    public void checkTrustExcluding(X509Certificate[] chain, String authType, X509TrustManager manager)
            throws NoTrustFoundCertificateException {
        for (int i = 0; i < trustManagers.size(); i++) {
            final X509TrustManager trustManager = trustManagers.get(i);
            if (trustManager == manager)
                continue;
            try {
                trustManager.checkServerTrusted(chain, authType);
                LOG.trace("Trust found.");
                return;
            } catch (Exception e) {
                LOG.trace("No trust: ", e);
                // Try the next one.
            }
        }
        LOG.trace("No trust found.");
        if (null != chain && chain.length > 0) {
            // Logs each certificate of the rejected chain with its subject name, DN and subject
            // hash for diagnosis.
            for (X509Certificate cert : chain) {
                CertificateUtils.logCertificate("No trust found", cert, LOG);
            }
        }
        throw new NoTrustFoundCertificateException();
    }


    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws NoTrustFoundCertificateException {
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                LOG.trace("Trust found.");
                return;
            } catch (Exception e) {
                LOG.trace("No trust: ", e);
                // Try the next one.
            }
        }
        LOG.trace("No trust found.");
        throw new NoTrustFoundCertificateException();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws NoTrustFoundCertificateException {
        checkTrustExcluding(chain, authType, null);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns the stored array itself, not a copy.
        return acceptedIssuers;
    }


}
