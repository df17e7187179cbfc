package tk.beldavio.android.utils.tls;

/**
 * Thrown when no X509 trust manager can be built for a key store.
 */
public class NoX509TrustStoreException extends Exception {

    public NoX509TrustStoreException(String message) {
        super(message);
    }

    public NoX509TrustStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
