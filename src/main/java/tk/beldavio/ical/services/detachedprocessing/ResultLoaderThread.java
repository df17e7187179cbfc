/*
 * Reads the results a detached task saved to a gzip cache file and hands them to a newly created
 * task. The stream holds the argument first, then either one Exception for a failed run, or the
 * listener followed by the result, which is the order ServiceTransmitter.saveResults writes. The
 * file is deleted whether loading succeeds or not. Delivery is posted to the handler only if
 * executeIfAllowed accepts it.
 */
package tk.beldavio.ical.services.detachedprocessing;

import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.exceptions.DeferredTaskNotReattachableException;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tasks.ProcessTask;

class ResultLoaderThread extends Thread {
    final File file;
    final BaseProgressTask task;
    final Handler handler;
    final long taskId;
    Serializable extraResult;
    /**
     * This holds the first object in the file, which is the task's argument; extraResult holds the
     * task's result.
     */
    Serializable result;
    Exception loadError;
    /**
     * The field is volatile because interrupt runs on another thread and nulls it. A null value
     * tells run's catch that loading was cancelled or the file never opened.
     */
    private volatile ObjectInputStream input = null;

    ResultLoaderThread(final File file, final BaseProgressTask task, final Handler handler, long taskId) {
        this.file = file;
        this.task = task;
        this.handler = handler;
        this.taskId = taskId;
    }

    /**
     * Closing the stream makes a read blocked in run fail at once. The field is cleared first so
     * the catch reports a cancellation rather than unreadable data.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        final ObjectInputStream oldInput = input;
        input = null;
        IoUtils.closeQuietly((InputStream) oldInput);
    }

    @Override
    public void run() {
        try {
            ServiceTransmitter.LOG.info("Loading results from: {}", file.getPath());
            final FileInputStream fileInput = new FileInputStream(file);
            try {
                input = new ObjectInputStream(new GZIPInputStream(fileInput));
            }
            catch (final IOException e) {
                IoUtils.closeQuietly(fileInput);
                throw e;
            }

            //noinspection unchecked
            result = (Serializable) input.readObject();

            //noinspection unchecked
            Object listener = input.readObject();
            if (listener instanceof Exception) {
                loadError = (Exception) listener;
            }
            else {
                loadError = null;
                ((ProcessTask) task).setListener((CountingProcessListener) listener);
                //noinspection unchecked
                extraResult = (Serializable) input.readObject();
            }

            ServiceTransmitter.LOG.info("Loading results from: {} finished.", file.getPath());
        }
        catch (final Exception e) {
            ((ProcessTask) task).setListener(new CountingProcessListener());
            // Null means the file never opened or interrupt closed it, so the error is treated as
            // a cancellation; otherwise the saved data could not be read back.
            if (input == null) {
                loadError = new ProcessingCancelledException();
            }
            else {
                loadError = new DeferredTaskNotReattachableException(e);
            }
        }
        finally {
            // The cache file is read once only, then removed.
            file.delete();
            IoUtils.closeQuietly(input);
        }

        if (task.executeIfAllowed(true)) {
            // Posting through the handler makes finish2 run on the handler's thread rather than
            // this one.
            handler.post(new ResultDeliveryRunnable(this));
        }
    }
}
