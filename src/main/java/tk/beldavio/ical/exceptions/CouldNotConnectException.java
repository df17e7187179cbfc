package tk.beldavio.ical.exceptions;

import java.io.IOException;

/**
 * The server did not answer after connecting.
 */
public class CouldNotConnectException extends IOException {
    public CouldNotConnectException() {
        super();
    }
}
