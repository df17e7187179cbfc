/*
 * Polls once a second while ServiceTransmitter.saveResults writes its cache file. If a task has
 * been attached in the meantime, it closes the output stream so the write fails and is abandoned.
 * It stops after that close, or once output is null.
 */
package tk.beldavio.ical.services.detachedprocessing;

import java.io.ObjectOutputStream;
import java.io.OutputStream;

import tk.beldavio.android.utils.IoUtils;

class SaveWatcherThread extends Thread {
    final ServiceTransmitter transmitter;

    SaveWatcherThread(final ServiceTransmitter transmitter) {
        this.transmitter = transmitter;
    }

    @Override
    public void run() {
        while (true) {
            try {
                sleep(1000);
            }
            catch (final Exception ignored) {
                // Nothing to-do here
            }

            if (transmitter.task != null) {
                ServiceTransmitter.LOG.info("Saving results was interrupted\u2026");
                final ObjectOutputStream out = transmitter.output;
                transmitter.output = null;

                IoUtils.closeQuietly((OutputStream) out);
                break;
            }

            if (transmitter.output == null) {
                break;
            }
        }
    }
}
