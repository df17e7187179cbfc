package tk.beldavio.ical.exceptions;

/**
 * The licence does not allow the operation; the message is shown as it is.
 */
public class LicenseException extends RuntimeException {
    public LicenseException(String message) {
        super(message);
    }
}
