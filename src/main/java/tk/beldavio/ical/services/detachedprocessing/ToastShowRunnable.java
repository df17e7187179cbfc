/*
 * Shows the toast that detach prepared unless attach cleared it first, then clears it under the
 * transmitter's lock so it shows only once.
 */
package tk.beldavio.ical.services.detachedprocessing;

class ToastShowRunnable implements Runnable {
    final ServiceTransmitter transmitter;

    ToastShowRunnable(final ServiceTransmitter transmitter) {
        this.transmitter = transmitter;
    }

    @Override
    public void run() {
        synchronized (this.transmitter) {
            if (this.transmitter.toast != null) {
                this.transmitter.toast.show();
                this.transmitter.toast = null;
            }
        }
    }
}
