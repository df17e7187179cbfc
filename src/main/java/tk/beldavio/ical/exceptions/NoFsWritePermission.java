package tk.beldavio.ical.exceptions;

import java.io.IOException;

/**
 * The file system refused writing a file.
 */
public class NoFsWritePermission extends IOException {
    public NoFsWritePermission() {
        super();
    }

    public NoFsWritePermission(Exception cause) {
        super(cause);
    }
}
