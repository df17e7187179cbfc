/*
 * A CountingProcessListener that also sends progress messages through a Broadcaster. The
 * superclass records each change first, and a broadcast follows, limited by a per-instance
 * Throttle. Errors force a broadcast past the throttle.
 */
package tk.beldavio.ical.processor;

import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.tools.Throttle;

public class BroadcastingProcessListener extends CountingProcessListener {
    private transient Broadcaster broadcaster;
    private transient Throttle throttle = new Throttle(1500L);

    public BroadcastingProcessListener(Broadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    private void notifyBroadcast(String message, boolean force, boolean progressChange) {
        // When the throttle refuses, the update is dropped; a Success snapshot is attached only
        // for progress changes, otherwise null is sent.
        if (throttle.tryAcquire(force)) {
            broadcaster.sendProgressMessage(message, progressChange ? getSuccess() : null);
        }
    }

    @Override
    public void onFinished(String message, boolean isError, boolean isStatusMessage) {
        super.onFinished(message, isError, isStatusMessage);
        // isError is used as the force flag, and isStatusMessage decides whether the current
        // Success is attached.
        notifyBroadcast(message, isError, isStatusMessage);
    }

    @Override
    protected void recordEvent(ProcessListener.TYPE type, ProcessListener.OPERATION operation, ProcessListener.STATE state, int count) {
        super.recordEvent(type, operation, state, count);
        notifyBroadcast(null, false, true);
    }

    @Override
    public void merge(CountingProcessListener processListener) {
        super.merge(processListener);
        notifyBroadcast(null, false, true);
    }
}
