/*
 * Passes parse progress from an iCalendar import to the owning CalendarLoadTask and applies its
 * error and cancel policy. Each parsed event raises the task's step count and, when the task's
 * throttle allows, sends its progress message with the count to onSecretEntered. Exceptions are
 * rethrown unless the task's configuration turns on error recovery. The import is told to stop
 * once the task is no longer running.
 */
package tk.beldavio.ical.tasks;

import android.content.Context;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.processor._import.ExceptionHandlingListener;

class ImportCallback extends ExceptionHandlingListener {
	final CalendarLoadTask outer;

	ImportCallback(final CalendarLoadTask tmpOuter, final Context context) {
		super(context);
		outer = tmpOuter;
	}

	@Override
	public boolean onElementParsed(final Calendar calendar, final VEvent vevent) {
		// Counts every parsed event, so after the third one the text sent is progressMessage
		// followed by "3".
		this.outer.progressStep++;

		// Only updates the throttle lets through are forwarded, so a large file does not send one
		// UI update per event.
		if (this.outer.throttle.tryAcquire(false)) {
			this.outer.onSecretEntered(this.outer.progressMessage
					+ this.outer.progressStep);
		}

		return true;
	}

	@Override
	public void onFinished(final Exception e) {

	}

	@Override
	public <E extends Exception> void handleException(final E e) {
		try {
			// With error recovery off, the exception aborts the import here instead of going to
			// the base class handling.
			if (!this.outer.configuration.getUseErrorRecovery()) {
				throw e;
			}

			super.handleException(e);
		} catch (final Throwable thrown) {
			// Anything thrown by e or by the base handler is passed on as it is, even when
			// checked, without wrapping.
			throw ImportCallback.rethrowUnchecked(thrown);
		}
	}

	@Override
	public boolean shouldCancel() {
		// Cancellation follows the owning task, so stopping that task also stops the parser.
		return !this.outer.isRunning();
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
			final Throwable thrown) throws T {
		// Generic casts are erased at run time, so this cast never fails and the original
		// throwable propagates. The RuntimeException return type only lets callers write "throw";
		// the method never returns.
		throw (T) thrown;
	}
}
