/*
 * Carries one task between the screen that started it and DetachedProcessorService, so the task
 * can keep running while its screen is gone. execute runs on the service thread: it binds a
 * NotificationProcessListener, runs the task, then either delivers on the UI thread or, with no
 * task attached, saves the outcome to a gzip cache file named by the id. detach and attach drop
 * and recreate the task reference. restoreTransmitter finds a live transmitter by id from a
 * Bundle, or loads the saved file into a new task. The task, detached and resumed fields change
 * under this object's lock.
 */
package tk.beldavio.ical.services.detachedprocessing;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.FileContentProvider;
import tk.beldavio.ical.exceptions.SerializableException;
import tk.beldavio.ical.notify.NotificationHelper;
import tk.beldavio.ical.processor.NotificationProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tasks.ProcessTask;
import tk.beldavio.ical.tools.backstack.BackStack;
import tk.beldavio.icalimportexport.R;

@SuppressWarnings({"unchecked", "SynchronizeOnNonFinalField"})
public class ServiceTransmitter<E extends Serializable, F extends Serializable, G extends BaseProgressTask<E, F> & ProcessTask<E, F>> {
    static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter");

    // This is set once execute has bound its listener to the task; only after that does detach
    // drop the task reference.
    private boolean attached = false;
    // This becomes true once execute has finished the run; attach then delivers at once instead of
    // rebinding.
    private boolean resumed = false;
    // This makes finish2 run at most once.
    private boolean delivered = false;

    private long id;
    private int notificationId;
    // The task is null while no screen is attached after the run; saveResults and
    // SaveWatcherThread check it to see whether a screen came back.
    G task;
    // The stream is set only while saveResults writes; SaveWatcherThread may close it and null it
    // from its own thread.
    ObjectOutputStream output;
    boolean detached;
    // The pending background toast. Clearing it before ToastShowRunnable runs keeps it from
    // showing.
    Toast toast;
    private NotificationProcessListener notificationListener;
    private BackStack params;
    private E argument;
    private F result;
    private Exception failure;
    // The task's class name is stored in state bundles and matched by findTaskClass to recreate
    // the task.
    private String taskClass;

    public ServiceTransmitter(final long id, final G task, final BackStack parameters, final E argument) {
        this.id = id;
        notificationId = toNotificationId(id);
        this.task = task;
        this.params = parameters;
        this.argument = argument;
        taskClass = task.getTaskClass()
                .getName();

        LOG.debug("ServiceTransmitter created: {}/{}", id, notificationId);
    }

    // Drops the six lowest digits of the nanoTime id to get an int notification id. Example:
    // 7,345,678,901,234 becomes 7,345,678.
    static int toNotificationId(final long id) {
        return (int) (id / 1000000);
    }

    // Always called under this object's lock, from DeliveryRunnable or attach. delivered is set
    // before finish2, so a second caller returns early.
    final void deliver() {
        if (delivered) {
            LOG.debug("Already delivered\u2026");
            return;
        }

        LOG.debug("Delivering to: " + task);
        delivered = true;

        ((ProcessTask) task).setListener(notificationListener);

        if (detachCallback != null) {
            detachCallback.onDetach();
        }

        task.finish2(result, failure, argument);
        NotificationHelper.cancel(task.getContext(), notificationId);
    }

    public long getId() {
        return id;
    }

    // Writes the run's outcome to the cache file named by the id, for a later restoreTransmitter
    // to load.
    private void saveResults(final Context context) {
        output = null;
        try {
            // The watcher lets a screen that attaches during the write abandon it.
            final SaveWatcherThread saveWatcher = new SaveWatcherThread(this);
            saveWatcher.start();
        }
        catch (final Exception e1) {
            LOG.error("Could not span thread to watch detached delivery serialization\u2026", e1);
        }

        File destination = null;
        try {
            destination = FileContentProvider.getCacheFile(context, Long.toString(id));
            LOG.info("Saving results to: {}", destination.getPath());
            notificationListener.notifyProgress(context.getString(R.string.deferred_notification_text_saving), false, false);
            output = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(destination)));

            output.writeObject(argument);
            if (failure == null) {
                output.writeObject(notificationListener);
                output.writeObject(result);
            }
            else {
                if (failure instanceof SerializableException) {
                    output.writeObject(failure);
                }
                else {
                    output.writeObject(new SerializableException(failure, context));
                }
            }

            LOG.info("Saving results to: {} finished.", destination.getPath());

            // This is checked under the lock because attach may set task at the same time. With no
            // screen attached, the user is told the results are ready. Otherwise the file is
            // removed, because attach delivers directly once the run has finished.
            synchronized (this) {
                if (task == null) {
                    notificationListener.notifyProgress(context.getString(R.string.deferred_notification_text_finished),
                            true,
                            true);
                }
                else {
                    LOG.info("Task was attached meanwhile\u2026");
                    destination.delete();
                }
            }
        }
        catch (final Exception e) {
            LOG.error("Could not persist\u2026", e);
            // A null output means the stream never opened or SaveWatcherThread closed it for an
            // attached task; only a non-null one leads to the finished notification.
            if (output != null) {
                synchronized (this) {
                    if (task == null) {
                        notificationListener.notifyProgress(context.getString(R.string.deferred_notification_text_finished),
                                true,
                                true);
                    }
                }
            }

            if (destination != null) {
                destination.delete();
            }
        }
        finally {
            IoUtils.closeQuietly(output);
            output = null;
        }
    }

    // True when either bundle holds the transmitter id key that saveState and execute write.
    public static boolean hasSavedState(final Bundle currentState, final Bundle savedInstanceState) {
        return (currentState != null && currentState.containsKey("ServiceTransmitterId")) || (savedInstanceState != null && savedInstanceState.containsKey("ServiceTransmitterId"));
    }

    // Returns the live transmitter if the service still holds it, leaving attach to the caller.
    // Otherwise it creates a new task fed from the saved file and returns null.
    private static <E extends Serializable, F extends Serializable, G extends BaseProgressTask<E, F> & ProcessTask<E, F>> ServiceTransmitter<E, F, G> reattachTask(final long untranslatedId, final String className, final TransmitterTask<G>... taskClasses) {
        LOG.debug("Attaching detached task: {}", untranslatedId);
        final ServiceTransmitter transmitter = DetachedProcessorService.getTransmitter(untranslatedId);

        if (transmitter != null) {
            return transmitter;
        }
        else {
            final G task = findTaskClass(className, taskClasses)
                    .createTask();
            task.onPreExecute();
            loadResults(task, untranslatedId);
            return null;
        }
    }

    // Must be called on a thread with a Looper, because the no-argument Handler binds to the
    // current thread's looper, and the results are delivered there. The cancel watcher lets the
    // task abort a long read.
    private static <E extends Serializable, F extends Serializable, G extends BaseProgressTask<E, F> & ProcessTask<E, F>> void loadResults(final G task, final long untranslatedSavedId) {
        final Handler handler = new Handler();
        final File source = FileContentProvider.getCacheFile(task.getContext(), Long.toString(untranslatedSavedId));

        task.getProgressView().setLoadingText(R.string.deferred_loading_results);

        final Thread loaderThread = new ResultLoaderThread(source, task, handler, untranslatedSavedId);
        loaderThread.start();
        final CancelWatcherThread watcherThread = new CancelWatcherThread(loaderThread, task);
        watcherThread.start();
    }

    // Matches on class name, and TextUtils.equals accepts nulls. Returns null when no factory
    // matches.
    private static <E extends Serializable, F extends Serializable, G extends BaseProgressTask<E, F> & ProcessTask<E, F>> TransmitterTask<G> findTaskClass(final String className, final TransmitterTask<G>... taskClasses) {
        for (final TransmitterTask<G> taskClasse : taskClasses) {
            if (TextUtils.equals(className, taskClasse.getTaskClassName())) {
                return taskClasse;
            }
        }

        return null;
    }

    // The current bundle takes precedence and its keys are removed, so it restores only once; the
    // saved-instance bundle is read but left intact. An id of 0 or a missing class name means
    // there is nothing to restore.
    public static ServiceTransmitter restoreTransmitter(final Bundle currentState, final Bundle savedInstanceState, final TransmitterTask... taskClasses) {
        LOG.debug("onRetainInstanceState\u2026");
        String className = null;
        long untranslatedId = 0;

        if (currentState != null && currentState.containsKey("ServiceTransmitterId")) {
            untranslatedId = currentState.getLong("ServiceTransmitterId");
            className = currentState.getString("ServiceTransmitterTaskClass");
            currentState.remove("ServiceTransmitterId");
            currentState.remove("ServiceTransmitterTaskClass");
        }
        else if (savedInstanceState != null && savedInstanceState.containsKey("ServiceTransmitterId")) {
            untranslatedId = savedInstanceState.getLong("ServiceTransmitterId");
            className = savedInstanceState.getString("ServiceTransmitterTaskClass");
        }

        if (untranslatedId != 0 && className != null) {
            return reattachTask(untranslatedId, className, taskClasses);
        }

        return null;
    }

    // Runs on the service's worker thread. The id and class are written into the last back-stack
    // arguments first, so a screen restored from those arguments can find this transmitter.
    public void execute(final Context context) {
        params.getLastArguments()
                .putLong("ServiceTransmitterId", id);
        params.getLastArguments()
                .putString("ServiceTransmitterTaskClass", taskClass);

        notificationListener = new NotificationProcessListener(context, notificationId, params);

        try {
            synchronized (this) {
                attached = true;
                ((ProcessTask) task).setListener(notificationListener);

                // If a detach happened before the run, the listener is left without UI targets.
                if (detached) {
                    notificationListener.setListener((ProcessListener) null);
                    notificationListener.setDialogContext(null);
                }
                else {
                    notificationListener.setDialogContext(task.getContext());
                }
            }

            // The task runs outside the lock so detach and attach can still happen during a long
            // run.
            this.result = (F) ((ProcessTask) task).runTask(context, notificationListener, argument);

            // This covers a detach that came before attached was set, when detach kept the task
            // reference.
            synchronized (this) {
                if (detached) {
                    task = null;
                }
            }
        }
        catch (final Exception e) {
            failure = e;
        }

        // The latch makes this thread wait until the UI thread has tried delivery, so the choice
        // between delivering and saving comes after that attempt.
        final CountDownLatch latch = new CountDownLatch(1);

        synchronized (this) {
            resumed = true;

            // Delivery needs an attached task that executeIfAllowed accepts. Otherwise the latch
            // is released at once and the results are saved.
            if (!detached && task != null && task.executeIfAllowed(true)) {
                task.getActivity()
                        .runOnUiThread(new DeliveryRunnable(this, latch));
            }
            else {
                latch.countDown();
            }
        }

        try {
            latch.await();
        }
        catch (final InterruptedException ignored) {
            // Nothing to do here
        }

        if (!delivered) {
            // Failed to deliver, so save the results.
            saveResults(context);
        }
    }

    // Called when the screen goes away. The toast is posted 100 ms later, so an attach within that
    // time clears it before it shows. If execute has not yet bound the task, the reference is kept
    // and execute drops it after the run.
    public synchronized void detach() {
        LOG.debug("Detaching\u2026");

        toast = Toast.makeText(task.getContext(), R.string.deferred_toast_background, Toast.LENGTH_LONG);
        new Handler().postDelayed(new ToastShowRunnable(this), 100);

        if (attached) {
            task = null;
        }
        detached = true;

        if (notificationListener != null) {
            notificationListener.setListener((ProcessListener) null);
            notificationListener.setDialogContext(null);
        }

        detachCallback = null;
    }

    public void setDetachCallback(final DetachCallback detachCallback) {
        this.detachCallback = detachCallback;
    }

    // Recreates the task from the factory that matches. If the run has finished, the results are
    // delivered at once. Otherwise the new task is prepared, rebound to the live listener, and the
    // progress notification is cancelled.
    public synchronized void attach(TransmitterTask<G>... taskClasses) {
        if (toast != null) {
            toast = null;
        }

        LOG.debug("Attaching\u2026");
        detached = false;
        task = findTaskClass(taskClass, taskClasses)
                .createTask();

        if (resumed) {
            deliver();
        }
        else {
            task.onPreExecute();

            if (notificationListener != null) {
                notificationListener.setDialogContext(task.getContext());
                ((ProcessTask) task).setListener(notificationListener);
            }

            NotificationHelper.cancel(task.getContext(), notificationId);
        }
    }

    // Invoked from deliver just before finish2; detach clears it.
    public DetachCallback detachCallback;

    // Writes the two keys that hasSavedState and restoreTransmitter look for.
    public void saveState(final Bundle outState) {
        outState.putLong("ServiceTransmitterId", getId());
        outState.putString("ServiceTransmitterTaskClass", taskClass);
    }

    // A factory that recreates a task after its screen was rebuilt; its class name is the key that
    // findTaskClass matches.
    public static abstract class TransmitterTask<G> {
        private String taskClassName;

        public TransmitterTask(Class<G> className) {
            this.taskClassName = className.getName();
        }

        public abstract G createTask();

        public final String getTaskClassName() {
            return taskClassName;
        }
    }

    public interface DetachCallback {
        void onDetach();
    }
}
