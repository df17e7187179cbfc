package tk.beldavio.ical.exceptions;

import java.io.IOException;

/**
 * The server refused the user name or password.
 */
public class InvalidUsernamePasswordException extends IOException {
    public InvalidUsernamePasswordException() {
        super();
    }
}
