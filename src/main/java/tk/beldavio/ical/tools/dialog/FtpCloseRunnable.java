/*
 * Runnable that disconnects an FTP wrapper's client and logs any IOException instead of rethrowing
 * it, since run() cannot throw checked exceptions.
 */
package tk.beldavio.ical.tools.dialog;

import java.io.IOException;

class FtpCloseRunnable implements Runnable {
    final FtpFileWrapper session;

    FtpCloseRunnable(FtpFileWrapper session) {
        this.session = session;
    }

    @Override
    public void run() {
        try {
            session.client.disconnect();
        } catch (IOException e) {
            FtpFileWrapper.LOG.error("Closing ftp connection failed.", e);
        }
    }
}
