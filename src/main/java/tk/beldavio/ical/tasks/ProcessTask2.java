/*
 * Base for background tasks driven by a CountingProcessListener. setListener links the task and
 * the listener in both directions. Every progress callback the task receives (status, event,
 * alarm, attendee, time-zone change and finish) rebuilds the loading panel text from the
 * listener's current Success. Only onFinished adds a message to that summary; the other callbacks
 * pass null. The verbose flag, fixed at construction, is passed to the summary builder.
 */
package tk.beldavio.ical.tasks;

import android.content.ContentValues;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.model.models.prettyprint.SummaryBuilder;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor.ProcessListener;

public abstract class ProcessTask2<PARAM, RESULT> extends BaseProgressTask<PARAM, RESULT> implements InsertProcessor.EventTimeZoneListener, ProcessTask<PARAM, RESULT>{
	/**
	 * Shared with subclasses, which assign it in runTask or through setListener. complete
	 * dereferences it, so it must be non-null before any callback arrives.
	 */
	protected CountingProcessListener listener;

	private boolean verbose;
	
	public ProcessTask2(final Fragment fragment, final LoadingPanelView matchedLoadingPanelView) {
		super(fragment, matchedLoadingPanelView);
		// isLoggingEnabled is called from the constructor, so an override runs before the
		// subclass's own fields are initialized. Its result must therefore not depend on those
		// fields.
		verbose = isLoggingEnabled();
	}

	/**
	 * Gets the flag that is passed on when building the progress summary.
	 * 
	 * @return the flag for this Task; false by default.
	 */
	protected boolean isLoggingEnabled() {
		return false;
	}

	private void complete(final String exception) {
		// Rebuilds the whole summary on each call instead of appending to it, so the panel shows
		// the latest totals.
		SpannableStringBuilder spannedSummaryWithNote = new SpannableStringBuilder(SummaryBuilder.buildSpannedSummary(listener.getSuccess(), getContext(), exception, verbose));
		setLoadingSpanned(spannedSummaryWithNote);
	}

	private void completeSilently() {
		complete(null);
	}

	@Override
	public void onTimeZonesChanged(final VEvent forEvent, final java.util.TimeZone oldTz, final java.util.TimeZone newTz) {
		completeSilently();
	}
	
	public CountingProcessListener dismissDialog() {
		return listener;
	}
	
	@Override
	public void onStarted() {
	}

	@Override
	public void onStatusEvent(final ProcessListener.OPERATION operation, final ProcessListener.STATE state, final String progress, final String message, final int max, final Exception exception) {
		completeSilently();
	}

	@Override
	public void onEvent(final ProcessListener.OPERATION operation, final ProcessListener.STATE state, final long eventId, final VEvent event, final ContentValues contentValues, final int max, final Exception exception
	) {
		completeSilently();
	}

	@Override
	public void onAlarm(final ProcessListener.OPERATION operation, final ProcessListener.STATE state, final long alarmId, final VAlarm alarm, final ContentValues contentValues, final int max, final Exception exception) {
		completeSilently();
	}

	@Override
	public void onAttendee(final ProcessListener.OPERATION operation, final ProcessListener.STATE state, final long attendeeId, final Attendee attendee, final ContentValues contentValues, final int max, final Exception exception) {
		completeSilently();
	}

	@Override
	public void onFinished(final String completeMessage, final boolean isError, final boolean reloadCalendars) {
		complete(completeMessage);
	}

	@Override
	public void setListener(final CountingProcessListener listener) {
		this.listener = listener;
		// The back link routes the listener's callbacks to this task's handlers below.
		listener.setListener(this);
	}
}
