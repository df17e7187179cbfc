/*
 * Runs tasks through DetachedProcessorService and keeps a ServiceTransmitter handle to them across
 * pauses and recreation. onCreate keeps the arguments and saved state; onResume restores a handle
 * from them once, then attaches it with the result tasks from buildResultIntent. onPause detaches
 * the handle, and onSaveInstanceState writes its state into the outgoing bundle.
 * DetachedProcessingListener clears the handle when the transmitter reports a detach, so later
 * lifecycle calls skip it.
 */
package tk.beldavio.ical.dashboard;

import android.os.Bundle;

import java.io.Serializable;

import tk.beldavio.ical.services.detachedprocessing.DetachedProcessorService;
import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tasks.ProcessTask;
import tk.beldavio.ical.tools.backstack.BackStack;

/**
 * Base fragment that runs tasks in the DetachedProcessorService and reattaches to
 * them after a pause or a recreation.
 */
public abstract class DetachedProcessingFragment extends BaseCalendarFragment {
    /**
     * Package-private so DetachedProcessingListener can set it to null; a null value means no task
     * is tracked, and deliverResult then returns false.
     */
    ServiceTransmitter processorHandle;

    /**
     * Starts true, is set false in onResume and true again in onPause, so it is false only while
     * the fragment is resumed; startProcessing detaches a new handle at once when it is true.
     */
    private boolean resumed = true;
    private ServiceTransmitter.DetachCallback processorListener = new DetachedProcessingListener(this);
    /**
     * Kept from onCreate only until onResume has restored a transmitter from it, then nulled so
     * the restore happens once.
     */
    private Bundle savedInstanceState;
    /**
     * Arguments captured in onCreate and, with the saved state, checked by
     * ServiceTransmitter.hasSavedState; nulled after a restore.
     */
    private Bundle pendingArguments;

    @Override
    public void onPause() {
        // Detaching before super.onPause lets the service run on while the fragment is not
        // showing.
        if (processorHandle != null) {
            processorHandle.detach();
        }

        resumed = true;

        super.onPause();
    }

    @Override
    public void onResume() {
        resumed = false;

        // Restoring needs the result tasks, so buildResultIntent is called here, after the
        // subclass has been created.
        if (ServiceTransmitter.hasSavedState(pendingArguments, savedInstanceState)) {
            processorHandle = ServiceTransmitter.restoreTransmitter(pendingArguments, savedInstanceState, buildResultIntent());
            pendingArguments = null;
            savedInstanceState = null;
        }

        if (processorHandle != null) {
            // The callback is set before attach, so the listener is in place once the handle is
            // attached.
            processorHandle.setDetachCallback(processorListener);
            processorHandle.attach(buildResultIntent());
        }

        super.onResume();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        pendingArguments = getArguments();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (processorHandle != null) {
            processorHandle.saveState(outState);
        }
    }

    protected boolean deliverResult() {
        return processorHandle != null;
    }

    /**
     * The bound requires a task that is both a BaseProgressTask and a ProcessTask; the new handle
     * replaces any earlier one, and the back stack and data go to the service with the task.
     */
    public <T extends BaseProgressTask & ProcessTask> void startProcessing(T progressTask, final Serializable data, BackStack backStack) {
        this.processorHandle = DetachedProcessorService.startTransmitter(getContext(), progressTask, backStack, data);
        processorHandle.setDetachCallback(processorListener);
        if (resumed) {
            processorHandle.detach();
        }
    }

    protected abstract ServiceTransmitter.TransmitterTask[] buildResultIntent();
}
