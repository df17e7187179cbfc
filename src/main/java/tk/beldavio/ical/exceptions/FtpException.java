package tk.beldavio.ical.exceptions;

import java.io.IOException;

/**
 * An FTP command failed; the message is the server's reply.
 */
public class FtpException extends IOException {
    public FtpException(String reply) {
        super(reply);
    }
}
