/*
 * Reports iCalendar parsing progress to a counting process listener. Each parsed event raises a
 * running count, and a localized loading message with that count is sent through the listener's
 * onFinished only when the throttle lets it through. Parser exceptions go to the listener when
 * error reporting is enabled and are otherwise rethrown unchecked, and cancellation is asked of
 * the listener.
 */
package tk.beldavio.ical.processor;

import android.content.Context;

import net.fortuna.ical4j.data.ElementParsedListener;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.tools.Throttle;
import tk.beldavio.icalimportexport.R;

public class ParseProgressListener implements ElementParsedListener {

    private Throttle throttle = new Throttle(1000L);
    private CountingProcessListener listener;
    private String message;
    private int count = 0;
    private Context context;
    private boolean reportErrors;

    public ParseProgressListener(final CountingProcessListener aListener, final Context aContext,
            boolean aErrors) {
        context = aContext;
        listener = aListener;
        message = aContext.getString(R.string.progress_loading_vevents);
        reportErrors = aErrors; 
    }

    @Override
    public <E extends Exception> void handleException(E aException) {
        try {
            if (listener != null && reportErrors) {
                listener.reportError(context, aException);
            } else {
                throw aException;
            }
        } catch (final Throwable aThrowable) {
            // The throw keyword is only there for the compiler, since sneakyThrow never returns.
            // Any failure thrown by reportError is rethrown the same way.
            throw ParseProgressListener.<RuntimeException>sneakyThrow(aThrowable);
        }
    }

    @Override
    public boolean onElementParsed(final Calendar aCalendar, final VEvent aEvent) {
        if (listener != null) {
            // The count rises even when the throttle blocks a message, so the next message shows
            // the full total, for example 57 after 57 events.
            count++;
            if (throttle.tryAcquire(false)) {
                listener.onFinished(message + " " + count, false, false);
            }
        }
        return true;
    }

    @Override
    public void onFinished(final Exception aE) {
    }

    @Override
    public boolean shouldCancel() {
        if (listener != null) {
            return listener.shouldCancel();
        } else {
            return false;
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(final Throwable aThrowable) throws T {
        throw (T) aThrowable;
    }
}
