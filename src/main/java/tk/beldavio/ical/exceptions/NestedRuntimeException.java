package tk.beldavio.ical.exceptions;

/**
 * Carries a checked exception through code that cannot throw it; readers unwrap the cause.
 */
public class NestedRuntimeException extends RuntimeException {
    public NestedRuntimeException(Throwable cause) {
        super(cause);
    }
}
