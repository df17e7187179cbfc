/*
 * Runs doInBackground on a new thread and hands its outcome back through a Handler created on the
 * thread that called startTask. startTask does nothing while a run is in progress or when the
 * ContinueCheck refuses. The worker checks again before posting, and finish2 checks once more
 * before calling onSuccess/onResult or onError/onErrorWithParam, then onFinish. The running flag
 * is shared by startTask, isRunning and finish2, and only finish2 clears it.
 */
package app.task;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.android.utils.logging.AndroidLogger;

/**
 * An abstract class that can be subclassed for executing a background operation while handling the refreshing of the GUI when it is
 * finished. The ContinueCheck decides whether the result is still delivered to the Activity/Fragment. After disableChecking() the
 * result is always delivered.
 */
public abstract class BackgroundTask<PARAM, RESULT> {

    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.android.deprecatedutils.tasks.AbstractAsyncTask2");

    public BackgroundTask(Activity context) {
        this.checker = new ActivityContinueCheck(context);
        this.context = context;
    }

    public BackgroundTask(Fragment fragment) {
        this.checker = new FragmentContinueCheck(fragment);
        this.context = fragment.getActivity();
    }

    /**
     * Cleared only in finish2 when the check passes; if the check refuses after the work, in the
     * worker or in finish2, it stays true and later startTask calls do nothing.
     */
    private boolean running;

    /**
     * Not final because disableChecking swaps it; the worker thread also reads it after
     * doInBackground.
     */
    private ContinueCheck checker;

    public boolean canContinue() {
        return checker.canContinue();
    }

    /**
     * Created in startTask on the calling thread, so ResultPoster later runs on that thread's
     * looper.
     */
    private Handler handler;

    private Context context;

    /**
     * Passes a null parameter, so doInBackground and the callbacks receive null as PARAM.
     */
    public void execute() {
        startTask(null);
    }

    protected abstract RESULT doInBackground(PARAM param) throws Exception;

    /**
     * Called by ResultPoster on the handler's thread; onDone runs even when the check refuses and
     * no other callback runs.
     */
    public void finish2(RESULT result, Exception error, PARAM param) {
        if (checker.canContinue()) {
            if (error == null) {
                log.debug("Task succeeded.");
                onSuccess(result);
                onResult(result, param);

            } else {
                if (shouldPrintErrors()) {
                    // An error whose hashCode equals AndroidLogger.lastErrorHash is logged at info
                    // level without its stack trace instead of as an error.
                    if ((error != null) && (error.hashCode() == AndroidLogger.lastErrorHash)) {
                        log.info("Exception was already printed…");
                    } else {
                        log.error("Error occured.", error);
                    }
                }
                onError(error);
                onErrorWithParam(error, param);
            }

            log.debug("Task finishing.");

            onFinish();

            running = false;
        }
        onDone();

    }

    protected void onError(Exception e) {
    }

    protected void onSuccess(RESULT tmpResult) {
    }

    protected void onFinish() {
    }

    protected void onResult(RESULT result, PARAM param) {
    }

    protected void onDone() {
    }

    protected void onErrorWithParam(Exception error, PARAM param) {
    }

    /**
     * Synchronized with isRunning; a new Handler is made on every call that finds no run in
     * progress, even if the check then refuses.
     */
    public synchronized void startTask(PARAM param) {
        if (!running) {
            handler = new Handler();
            if (checker.canContinue()) {
                running = true;

                onPreExecute();

                startWorker(param);
            }
        }
    }

    /**
     * Starts the worker thread.
     */
    protected void startWorker(PARAM param) {
        // The default starts one new thread per task run.
        final Worker worker = new Worker(param);

        Thread runner = new Thread(worker);
        runner.start();
    }

    public void onPreExecute() {
    }

    public Context getContext() {
        return context;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    protected boolean shouldPrintErrors() {
        return true;
    }

    /**
     * Replaces whichever check the constructor chose; every later check, including the worker's
     * and finish2's, then passes.
     */
    public void disableChecking() {
        this.checker = new AlwaysContinueCheck(this);
    }

    /**
     * Runs the background work and posts its outcome to the handler.
     */
    class Worker implements Runnable {

        /**
         * Lets ResultPoster reach finish2 of the owning task.
         */
        final BackgroundTask<PARAM, RESULT> task = BackgroundTask.this;
        RESULT result = null;
        Exception error = null;
        PARAM param = null;

        private Worker(PARAM param) {
            this.param = param;
        }

        @Override
        public void run() {
            try {
                // Any Exception from doInBackground is kept as error instead of escaping the
                // thread; result then stays null.
                result = doInBackground(param);
            } catch (Exception e) {
                error = e;
            }
            // check if activity still available
            if (checker.canContinue()) {
                // If the check fails here nothing is posted, so neither finish2 nor onDone runs
                // for this execution.
                handler.post(new ResultPoster(this));
            }
        }

    }

}
