package tk.beldavio.ical.exceptions;

import java.io.IOException;

/**
 * The file system refused reading a file.
 */
public class NoFsReadPermission extends IOException {
    public NoFsReadPermission() {
        super();
    }

    public NoFsReadPermission(Exception cause) {
        super(cause);
    }
}
