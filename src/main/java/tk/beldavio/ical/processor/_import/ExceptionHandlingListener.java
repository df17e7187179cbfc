/*
 * Turns parser exceptions into a blocking question to the user. handleException and
 * reportException create a one-shot latch and call askToContinue, which posts a ParsingErrorDialog
 * to the UI thread, waits until the dialog is dismissed or ten minutes pass, and then posts a
 * DismissDialogTask. The exception is dropped only when the user chose to continue. Otherwise, or
 * when the context is not a running Activity, it is rethrown unchecked and parsing ends.
 */
package tk.beldavio.ical.processor._import;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.fortuna.ical4j.data.ElementParsedListener;

public abstract class ExceptionHandlingListener implements ElementParsedListener {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.processor._import.ExceptionElementParsedListener");
    private Context context;

    public ExceptionHandlingListener(Context context) {
        this.context = context;
    }

    public static <E extends Exception> void reportException(Context context,
                                                             E exception) {
        CountDownLatch latch = new CountDownLatch(1);
        ExceptionHandlingListener.askToContinue(context, exception, latch);
    }

    @Override
    public <E extends Exception> void handleException(E exception) {
        ExceptionHandlingListener.reportException(context, exception);
    }

    /**
     * Blocks the calling thread, so it must run off the UI thread; called on the UI thread, the
     * dialog could not take input while await holds that thread.
     */
    public static <E extends Exception> void askToContinue(Context context,
                                                           E exception,
                                                           CountDownLatch latch) {
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity) context;

            if (!activity.isFinishing()) {
                boolean[] continueRequested = new boolean[]{false};
                Dialog[] dialogs = new Dialog[1];
                activity.runOnUiThread(new ParsingErrorDialog(context,
                        exception,
                        dialogs,
                        activity,
                        continueRequested,
                        latch));

                try {
                    // The wait is 600000 ms. On timeout continueRequested stays false, so the
                    // exception is rethrown.
                    latch.await(10 * 60 * 1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // spare it
                    Thread.currentThread().interrupt();
                }

                // Posted after the wait so that the dialog also closes when the wait timed out or
                // was interrupted.
                activity.runOnUiThread(new DismissDialogTask(dialogs));

                if (continueRequested[0]) {
                    LOG.error("Skipping invalid entry…", exception);
                    return;
                }
            }
        }

        // without an activity or without the user's consent, parsing is aborted
        throw ExceptionHandlingListener.<RuntimeException>sneakyThrow(exception);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so any Throwable, checked or not, leaves here unchanged, and the
        // declared return value is never produced.
        throw (T) thrown;
    }
}
