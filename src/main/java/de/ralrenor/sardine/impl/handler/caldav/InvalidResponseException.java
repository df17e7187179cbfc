package de.ralrenor.sardine.impl.handler.caldav;

/**
 * A server answer that could not be read as the expected multistatus document.
 */
public class InvalidResponseException extends RuntimeException {

    public InvalidResponseException(Throwable cause) {
        super(cause);
    }
}
