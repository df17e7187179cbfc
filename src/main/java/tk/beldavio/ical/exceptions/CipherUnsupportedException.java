package tk.beldavio.ical.exceptions;

/**
 * The encryption cipher does not work on this device.
 */
public class CipherUnsupportedException extends Exception {
    public CipherUnsupportedException(String message) {
        super(message);
    }

    public CipherUnsupportedException(Exception cause) {
        super(cause);
    }
}
