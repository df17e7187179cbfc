package tk.beldavio.ical.processor;

import android.content.ContentValues;
import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.Throttle;

/**
 * Wraps another listener and forwards the calls shown below to it, broadcasting progress in the
 * same throttled way as BroadcastingProcessListener. Counts, events and persistence stay in the
 * wrapped sink; the wrapper adds only the Broadcaster and Throttle. Calls that change counts,
 * record events or statuses, merge, or finish are broadcast after forwarding, so the attached
 * Success already includes the change. Getters, setup, reporting and persistence calls are only
 * forwarded. The type bound requires the sink to be both a CountingProcessListener and a
 * ProcessMessageListener, so one object can receive both kinds of call.
 */
public class BroadcastingProcessListenerWrapper<X extends CountingProcessListener & ProcessMessageListener> extends CountingProcessListener implements ProcessMessageListener {
	private transient Broadcaster broadcaster;
	private transient Throttle throttle = new Throttle(1500L);
	private X listenerSink;

	public BroadcastingProcessListenerWrapper(
			Broadcaster broadcaster,
			X listenerSink) {
		this.broadcaster = broadcaster;
		this.listenerSink = listenerSink;
	}

	private void notifyBroadcast(String message, boolean force, boolean progressChange) {
		if (throttle.tryAcquire(force)) {
			// getSuccess is overridden to return the sink's result, so broadcasts carry the sink's
			// counts rather than this object's inherited ones.
			broadcaster.sendProgressMessage(message, progressChange ? getSuccess() : null);
		}
	}

	@Override
	public void onFinished(String message, boolean isError, boolean isStatusMessage) {
		listenerSink.onFinished(message, isError, isStatusMessage);
		// Forwarded first so the sink has recorded the finish before the broadcast; an error
		// forces the broadcast past the throttle.
		notifyBroadcast(message, isError, isStatusMessage);
	}

	@Override
	public Exception getConnectionException() {
		return listenerSink.getConnectionException();
	}

	@Override
	public Map<Long, StatusObject<VEvent>> getEventMappings() {
		return listenerSink.getEventMappings();
	}

	@Override
	public long getStartTime() {
		return listenerSink.getStartTime();
	}

	@Override
	public List<StatusObject<VEvent>> getEvents() {
		return listenerSink.getEvents();
	}

	@Override
	public Success getSuccess() {
		return listenerSink.getSuccess();
	}

	@Override
	public boolean hasConnectionException() {
		return listenerSink.hasConnectionException();
	}

	@Override
	public void clear() {
		listenerSink.clear();
	}

	@Override
	public void resetSuccess() {
		listenerSink.resetSuccess();
	}

	@Override
	public boolean shouldCancel() {
		return listenerSink.shouldCancel();
	}

	@Override
	public void persist(Context context, Job job) throws IOException {
		listenerSink.persist(context, job);
	}

	@Override
	public void persistQuietly(Context context, Job job) {
		listenerSink.persistQuietly(context, job);
	}

	@Override
	protected void recordEvent(ProcessListener.TYPE type, ProcessListener.OPERATION operation, ProcessListener.STATE state, int count) {
		// recordEvent is protected, and calling it on the sink compiles because
		// CountingProcessListener is in this same package.
		listenerSink.recordEvent(type, operation, state, count);
		notifyBroadcast(null, false, true);
	}

	@Override
	public int countConnectionExceptions() {
		return listenerSink.countConnectionExceptions();
	}

	@Override
	public void merge(CountingProcessListener processListener) {
		// The other listener's counts are merged into the sink, not into this wrapper.
		listenerSink.merge(processListener);
		notifyBroadcast(null, false, true);
	}

	@Override
	public void report(String message, int progress) {

		// Progress reports are only forwarded and trigger no broadcast.
		listenerSink.report(message, progress);
	}

	@Override
	public void setListener(ProcessListener processListener) {
		listenerSink.setListener(processListener);
	}

	@Override
	public void onStarted() {
		listenerSink.onStarted();
	}

	@Override
	public void addCount(int count) {
		listenerSink.addCount(count);
	}

	@Override
	public void onTimeZonesChanged(VEvent currentEvent, TimeZone originalTimezone, TimeZone targetTimeZone) {
		listenerSink.onTimeZonesChanged(currentEvent, originalTimezone, targetTimeZone);
	}

	@Override
	public void onStatusEvent(ProcessListener.OPERATION operation, ProcessListener.STATE succeess, String message, String description, int statusCode, Exception exception) {
		listenerSink.onStatusEvent(operation, succeess, message, description, statusCode, exception);
		// Not forced, so the throttle may drop this update; a later forced or unthrottled
		// broadcast carries the accumulated Success.
		notifyBroadcast(null, false, true);
	}

	@Override
	public void onEvent(ProcessListener.OPERATION operation, ProcessListener.STATE succeess, long id, VEvent original, ContentValues values, int statusCode, Exception exception) {
		listenerSink.onEvent(operation, succeess, id, original, values, statusCode, exception);
		notifyBroadcast(null, false, true);
	}

	@Override
	public void onAlarm(ProcessListener.OPERATION operation, ProcessListener.STATE succeess, long id, VAlarm alarm, ContentValues values, int statusCode, Exception exception) {
		listenerSink.onAlarm(operation, succeess, id, alarm, values, statusCode, exception);
		notifyBroadcast(null, false, true);
	}

	@Override
	public void onAttendee(ProcessListener.OPERATION operation, ProcessListener.STATE succeess, long id, Attendee attendee, ContentValues values, int statusCode, Exception exception) {
		listenerSink.onAttendee(operation, succeess, id, attendee, values, statusCode, exception);
		notifyBroadcast(null, false, true);
	}

	@Override
	public <E extends Exception> void reportError(Context context, E e) {
		listenerSink.reportError(context, e);
	}

	@Override
	public void applyDirection(StatusObject.DIRECTION direction) {
		listenerSink.applyDirection(direction);
	}
}
