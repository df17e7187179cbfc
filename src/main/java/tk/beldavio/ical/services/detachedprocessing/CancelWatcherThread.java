/*
 * Watches a result-loading thread and interrupts it once the task asks to cancel, after waiting
 * half a second. It stops after that single interrupt, or when the watched thread ends.
 */
package tk.beldavio.ical.services.detachedprocessing;

import tk.beldavio.ical.tasks.BaseProgressTask;

class CancelWatcherThread extends Thread {
    final Thread thread;
    final BaseProgressTask task;

    CancelWatcherThread(final Thread thread, final BaseProgressTask baseProgressTask) {
        this.thread = thread;
        task = baseProgressTask;
    }

    @Override
    public void run() {
        while (thread.isAlive()) {
            if (task.shouldCancel()) {
                try {
                    sleep(500);
                }
                catch (final Exception ignored) {
                    // nothing to react
                }
                // For a ResultLoaderThread, interrupt also closes its input stream, which ends a
                // blocked read.
                thread.interrupt();
                ServiceTransmitter.LOG.info("Loading results was interrupted\u2026");
                break;
            }
        }
    }
}
