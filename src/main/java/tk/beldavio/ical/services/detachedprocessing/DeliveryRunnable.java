/*
 * Runs on the UI thread to hand a finished transmitter's result to its task, unless the
 * transmitter was detached after this was posted. It counts the latch down in either case, which
 * releases the waiting execute call.
 */
package tk.beldavio.ical.services.detachedprocessing;

import java.util.concurrent.CountDownLatch;

class DeliveryRunnable implements Runnable {
    final ServiceTransmitter transmitter;
    final CountDownLatch latch;

    DeliveryRunnable(final ServiceTransmitter transmitter, final CountDownLatch latch) {
        this.transmitter = transmitter;
        this.latch = latch;
    }

    @Override
    public void run() {
        synchronized (transmitter) {
            if (!transmitter.detached) {
                transmitter.deliver();
            }

            latch.countDown();
        }
    }
}
