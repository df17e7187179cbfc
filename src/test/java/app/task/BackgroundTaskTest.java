/*
 * Runs a BackgroundTask subclass under Robolectric and checks where its result or error arrives.
 * RecordingTask returns the length of its string, fails on null, and records each callback along
 * with whether it ran on the main looper. runToEnd waits for the background work and then drains
 * the main looper so the queued callbacks run.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    static class RecordingTask extends BackgroundTask<String, Integer> {
        final List<String> calls = new ArrayList<String>();
        /**
         * Set by the worker thread and polled by the test thread, hence volatile; it is set in
         * finally so a failing task also ends the wait.
         */
        volatile boolean done;

        RecordingTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Integer doInBackground(String param) throws Exception {
            try {
                if (param == null) {
                    throw new IllegalStateException("no param");
                }
                return param.length();
            } finally {
                done = true;
            }
        }

        @Override
        protected void onResult(Integer result, String param) {
            calls.add("result " + result + " " + param + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        protected void onErrorWithParam(Exception error, String param) {
            calls.add("error " + error.getMessage() + " " + param);
        }
    }

    private static void runToEnd(RecordingTask task) throws InterruptedException {
        long until = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
        while (!task.done && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        // done is set before doInBackground returns, so the short pause gives the task time to
        // post its callback before the looper is idled.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deliversResultAndErrorOnTheMainLooper() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingTask task = new RecordingTask(activity);
        task.startTask("four");
        runToEnd(task);
        assertEquals("[result 4 four main=true]", task.calls.toString());
        // Once the result is delivered, the task no longer reports running.
        assertTrue(!task.isRunning());

        RecordingTask failing = new RecordingTask(activity);
        failing.startTask(null);
        runToEnd(failing);
        assertEquals("[error no param null]", failing.calls.toString());
    }

    @Test
    public void nothingIsDeliveredToAFinishingActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingTask task = new RecordingTask(activity);
        // The activity finishes before the task starts; the test expects no callback and the task
        // not left running.
        activity.finish();
        task.startTask("x");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.calls.isEmpty());
        assertTrue(!task.isRunning());
    }
}
