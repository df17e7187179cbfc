/*
 * Trust manager backed by a keystore file on disk and combined, through a CompositeTrustManager,
 * with the platform default trust managers and an optional extra one. Every public method first
 * calls initialize(false), which builds the delegate on first use and rebuilds it when the file's
 * modification time differs from the one seen at the last load. The two persist methods add a
 * certificate to the in-memory KeyStore, write the whole store over the file, then force a rebuild
 * with initialize(true). initialize, the persist methods and getCertificate are synchronized; the
 * check methods call initialize and then use the delegate outside that monitor.
 */
package tk.beldavio.android.utils.tls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import tk.beldavio.android.utils.IoUtils;

public class PersistentTrustManager implements X509TrustManager {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.android.utils.tls.LueTrustManager");

    private File keyStoreFile;
    /**
     * Used both to load and to store the keystore file.
     */
    private char[] password;
    private X509TrustManager extraTrustManager;
    /**
     * File modification time recorded by the last loadKeyStore; isKeyStoreModified compares
     * against it.
     */
    private long lastModified;

    private KeyStore keyStore;
    private CompositeTrustManager delegate;

    public PersistentTrustManager(File keyStoreFile, char[] password, X509TrustManager extraTrustManager) {
        this.keyStoreFile = keyStoreFile;
        this.password = password;
        this.extraTrustManager = extraTrustManager;
    }

    /**
     * A missing file never counts as modified, so deleting the file keeps the store already
     * loaded.
     */
    private boolean isKeyStoreModified() {
        return keyStoreFile.exists() && keyStoreFile.lastModified() != lastModified;
    }

    /**
     * Checks the chain against every member except the given manager.
     */
    public void validateWith(X509Certificate[] chain, String authType, X509TrustManager x509TrustManager)
            throws NoTrustFoundCertificateException {
        initialize(false);
        delegate.checkTrustExcluding(chain, authType, x509TrustManager);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws NoTrustFoundCertificateException {
        initialize(false);
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws NoTrustFoundCertificateException {
        initialize(false);
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        initialize(false);
        return delegate.getAcceptedIssuers();
    }

    /**
     * A file that exists but cannot be loaded, for example with a wrong password or corrupt
     * content, falls back to an empty store. Its modification time is still recorded, so loading
     * is not retried until the file changes.
     */
    protected KeyStore loadKeyStore() {
        try {
            final KeyStore trustedStore = KeyStore.getInstance(KeyStore.getDefaultType());
            LOG.debug("Keystore file: {}", keyStoreFile);
            if (keyStoreFile.exists()) {
                lastModified = keyStoreFile.lastModified();
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(keyStoreFile);
                    trustedStore.load(fileInputStream, password);
                    LOG.debug("Keystore loaded.");
                } catch (Exception e) {
                    LOG.debug("Keystore could not be loaded.", e);
                    // load(null, null) initializes an empty KeyStore; a KeyStore cannot be used
                    // until load has been called.
                    trustedStore.load(null, null);
                } finally {
                    IoUtils.closeQuietly(fileInputStream);
                }
            } else {
                trustedStore.load(null, null);
            }
            return trustedStore;
        } catch (Exception e) {
            LOG.error("Keystore loading failed…", e);
            // Failures outside the file read, such as an unsupported default keystore type,
            // surface as RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * recreate true rebuilds unconditionally; false rebuilds only on first use or after the file
     * changed.
     */
    public synchronized void initialize(boolean recreate) {
        if (null != delegate && !recreate) {
            if (isKeyStoreModified()) {
                LOG.info("Keystore file has been modified, will reload keystore…");
            } else {
                LOG.debug("Trustfactory already initialized…");
                return;
            }
        }

        try {
            LOG.debug("Initializing Trustfactory [recreate={}]", recreate);

            keyStore = loadKeyStore();

            List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();
            // Managers for the keystore come first, then the platform defaults that TrustManagers
            // appends for a non-null store; the extra manager is added last, so it is consulted
            // only after both reject.
            trustManagers.addAll(TrustManagers.getAllTrustManagers(keyStore));

            if (null != extraTrustManager)
                trustManagers.add(extraTrustManager);

            // A new composite also recomputes the accepted-issuer snapshot.
            delegate = new CompositeTrustManager(trustManagers);
            LOG.debug("Trustfactory successfully created");
        } catch (Exception e) {
            LOG.error("Trustfactory could not be created…", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * If writing fails, the exception propagates after the failure is logged, and the delegate is
     * not rebuilt, although the in-memory keyStore already holds the new entry.
     */
    public synchronized void persistCertificate(X509Certificate cert) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        boolean success = false;
        initialize(false);
        FileOutputStream fileOutputStream = null;
        try {
            // The alias is the subject hash, so a certificate with the same subject as a stored
            // one replaces it.
            CertificateUtils.addCertificate(keyStore, cert);
            fileOutputStream = new FileOutputStream(keyStoreFile);
            keyStore.store(fileOutputStream, password);
            CertificateUtils.logCertificate("Certificate persisted", cert, LOG);
            success = true;
        } finally {
            IoUtils.closeQuietly(fileOutputStream);
            if (!success) {
                CertificateUtils.logCertificate("Certificate failed to persist", cert, LOG);
            }
        }
        // The rebuild makes the new certificate trusted at once and records the file's new
        // modification time, so the next initialize(false) does not reload again.
        initialize(true);
    }

    /**
     * Works like persistCertificate, but the caller chooses the alias, e.g.
     * "Hostnameverification:<host>" from InteractiveHostnameVerifier.
     */
    public synchronized void persistCertificateWithAlias(String alias, X509Certificate cert) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        boolean success = false;
        initialize(false);
        FileOutputStream fileOutputStream = null;
        try {
            CertificateUtils.putCertificate(keyStore, alias, cert);
            fileOutputStream = new FileOutputStream(keyStoreFile);
            keyStore.store(fileOutputStream, password);
            CertificateUtils.logCertificate("Certificate with alias [" + alias + "] persisted", cert, LOG);
            success = true;
        } finally {
            IoUtils.closeQuietly(fileOutputStream);
            if (!success) {
                CertificateUtils.logCertificate("Certificate with alias [" + alias + "] failed to persist", cert, LOG);
            }
        }
        initialize(true);
    }

    /**
     * Returns null when no entry has this alias.
     */
    public synchronized X509Certificate getCertificate(String alias) throws KeyStoreException {
        initialize(false);
        return CertificateUtils.findCertificate(keyStore, alias);
    }

}
