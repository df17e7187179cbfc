/*
 * Static helpers that store and look up X.509 certificates in a KeyStore and log them.
 * addCertificate keys each entry by subjectHash: eight hex digits taken from the MD5 digest of the
 * subject's encoded name, read as a little-endian int.
 */
package tk.beldavio.android.utils.tls;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class CertificateUtils {

    /**
     * The alias comes from the subject alone, so adding a second certificate with the same subject
     * replaces the first.
     */
    public static void addCertificate(KeyStore store, X509Certificate certificate) throws KeyStoreException,
            NoSuchAlgorithmException {
        putCertificate(store, subjectHash(certificate.getSubjectX500Principal()), certificate);
    }

    public static void putCertificate(KeyStore store, String alias, X509Certificate certificate) throws KeyStoreException {
        store.setCertificateEntry(alias, certificate);
    }

    /**
     * Returns null for an unknown alias; an entry that is not an X509Certificate fails the cast.
     */
    public static X509Certificate findCertificate(KeyStore store, String alias) throws KeyStoreException {
        if (store.containsAlias(alias)) {
            return (X509Certificate) store.getCertificate(alias);
        }
        return null;
    }

    public static String subjectHash(X500Principal subject) throws NoSuchAlgorithmException {
        final MessageDigest m = MessageDigest.getInstance("MD5");
        m.update(subject.getEncoded());
        // Only the first four of the sixteen digest bytes feed the hash.
        final int intHash = readIntLittleEndian(m.digest());
        final String hash = Integer.toString(intHash, 16);

        // Left-pad the hex hash with zeros up to eight characters.
        if (hash.length() < 8) {
            StringBuffer sb = new StringBuffer();
            int j = 8 - hash.length();
            for (int k = 0; k < j; ++k) {
                sb.append("0");
            }
            return sb.append(hash).toString();
        }
        return hash;
    }

    /**
     * Each field defaults to "invalid", and a failure on one field leaves only that field at its
     * default, so logging a malformed or null certificate never throws.
     */
    public static void logCertificate(String prefix, X509Certificate certificate, org.slf4j.Logger logger) {
        String subjectString = "invalid";
        String subjectDN = "invalid";
        String subjectHash = "invalid";
        if (null != certificate) {
            try {
                subjectString = certificate.getSubjectX500Principal().getName();
            } catch (Exception e) {}
            try {
                subjectDN = certificate.getSubjectDN().getName();
            } catch (Exception e) {}
            try {
                subjectHash = subjectHash(certificate.getSubjectX500Principal());
            } catch (Exception e) {}
        }
        logger.info("{}: {}/{}/{}", new Object[]{prefix, subjectString, subjectDN, subjectHash});
    }


    /**
     * Byte 0 becomes the lowest byte; masking with 0xFF stops negative bytes from sign-extending.
     * Bytes {0x01,0x02,0x03,0x04} give 0x04030201.
     */
    private static int readIntLittleEndian(byte[] binary) {
        return (binary[0] & 0xFF) | ((binary[1] & 0xFF) << 8) | ((binary[2] & 0xFF) << 16) |
                ((binary[3] & 0xFF) << 24);
    }
}
