/*
 * Collects per-item results of a calendar import or export and passes each callback on to an
 * optional wrapped listener. Every event, alarm and attendee callback first updates the running
 * counters in a Success object and then stores a status entry. Alarms and attendees are attached
 * under the event entry stored for the same id in the id map, so an event must be reported before
 * its children. The whole listener can be written to a gzip-compressed serialized file in the
 * cache directory, one per schedule and job, and read back later. The wrapped listener and the
 * context are transient and do not survive that round trip.
 */
package tk.beldavio.ical.processor;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.processor._import.ExceptionHandlingListener;
import tk.beldavio.ical.tools.Success;

public class CountingProcessListener implements EventProcessListener, Serializable {
	private static final long serialVersionUID = 1L;
	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.processor.CountingProcessListener");
	/**
	 * Top-level entries in arrival order; alarm and attendee entries live inside their event
	 * entry, not here.
	 */
	private List<StatusObject<VEvent>> events = new ArrayList<StatusObject<VEvent>>();

	@SuppressLint("UseSparseArrays")
	// Maps event ids to their status objects; rebuilt after deserialization.
	private transient Map<Long, StatusObject<VEvent>> eventMappings = new HashMap<Long, StatusObject<VEvent>>();
	/**
	 * Stamped in the constructor and in onFinished, and kept across serialization.
	 */
	private long startTime;
	private long endTime;
	private Success success = new Success();
	/**
	 * Set together with listener when the wrapped listener also handles event-only callbacks such
	 * as time zone changes.
	 */
	private transient EventProcessListener delegate;
	private transient ProcessListener listener;
	private transient Context context;

	/**
	 * The id map is transient, so it is rebuilt here from the restored list; entries with id 0 are
	 * left out, which matches the live callbacks that never map id 0.
	 */
	private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		eventMappings = new HashMap<Long, StatusObject<VEvent>>();

		if (events != null) {
			for (StatusObject<VEvent> event : events) {
				if (event.getEventId() != 0) {
					eventMappings.put(event.getEventId(), event);
				}
			}
		}
	}

	/**
	 * Hands the current context to every status entry before the default write, then clears it, so
	 * setContext must be called again before the next serialization.
	 */
	private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
		if (events != null) {
			for (StatusObject<VEvent> event : events) {
				event.setContext(context);
			}
		}

		stream.defaultWriteObject();
		context = null;
	}

	public CountingProcessListener() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * Returns the first entry, in list order, whose exception counts as a connection failure, or
	 * null if there is none.
	 */
	public Exception getConnectionException() {
		if (getEvents() == null) {
			return null;
		}

		for (StatusObject<VEvent> event : getEvents()) {
			if (ExceptionToString.isConnectionException(event.getException())) {
				return event.getException();
			}
		}

		return null;
	}

	public Map<Long, StatusObject<VEvent>> getEventMappings() {
		return eventMappings;
	}

	public long getStartTime() {
		return startTime;
	}

	public List<StatusObject<VEvent>> getEvents() {
		return events;
	}

	public Success getSuccess() {
		return success;
	}

	public boolean hasConnectionException() {
		return getConnectionException() != null;
	}

	public void clear() {
		events.clear();
		eventMappings.clear();
	}

	public void resetSuccess() {
		this.success = new Success();
	}

	/**
	 * Builds cacheDir/process_results/<scheduleId>/<jobId>, the same layout persist writes and
	 * deleteResult removes; for schedule 3 and job 7 the path is process_results/3/7.
	 */
	public static File getResultFile(final Context context, final Job job) {
		return new File(context.getCacheDir(), "process_results/" + job.getScheduleId() + "/" + job.getId());
	}

	/**
	 * Without a wrapped listener the process is never asked to cancel.
	 */
	@Override
	public boolean shouldCancel() {
		if (listener != null) {
			return listener.shouldCancel();
		}
		return false;
	}

	public static boolean hasPersistedResults(final Context context, final Job job) {
		return getResultFile(context, job).exists();
	}

	/**
	 * Removes every result file of one schedule and reports true whatever the recursive delete
	 * did.
	 */
	public static boolean deleteResultDirectory(final File cacheDir, final long scheduleId) {
		File directory = new File(cacheDir, "process_results/" + scheduleId + "/");
		IoUtils.deleteRecursively(directory);
		return true;
	}

	/**
	 * Same test as getConnectionException but counts every match instead of stopping at the first.
	 */
	public int countConnectionExceptions() {
		List<StatusObject<VEvent>> events = getEvents();
		if (events == null) {
			return 0;
		}

		int result = 0;

		for (StatusObject<VEvent> event : getEvents()) {
			if (ExceptionToString.isConnectionException(event.getException())) {
				result++;
			}
		}

		return result;
	}

	/**
	 * A job or schedule id of 0 means there is nowhere to store the result, so nothing is written.
	 */
	public void persist(final Context context, final Job job) throws IOException {
		if (job.getId() == 0 || job.getScheduleId() == 0) {
			return;
		}

		// The job's error is stored as an extra entry with position 1 and id 0, so it appears in
		// the list but is not put in the id map after reload.
		if (job.getError() != null) {
			events.add(new StatusObject<VEvent>(1, 0, new StatusContent<VEvent>(job.getError()), null, null, null));
		}

		File cacheDir = new File(context.getCacheDir(), "process_results/" + job.getScheduleId() + "/");
		// The result of mkdirs is ignored; if the directory is still missing, opening the file
		// stream throws IOException.
		cacheDir.mkdirs();
		File file = new File(cacheDir, Long.toString(job.getId()));

		ObjectOutputStream outputStream = null;

		try {
			log.debug("Persisting listener…");
			outputStream = new ObjectOutputStream(new GZIPOutputStream(
					new FileOutputStream(file)));
			// The context must be set before writeObject, because the custom writeObject hook
			// passes it to each entry.
			setContext(context);
			outputStream.writeObject(this);
		} finally {
			IoUtils.closeQuietly(outputStream);
			log.debug("Persisting listener finished…");
		}
	}

	/**
	 * Any failure is swallowed, so the caller cannot tell whether a result file now exists.
	 */
	public void persistQuietly(final Context context, final Job job) {
		try {
			persist(context, job);
		} catch (Exception e) {
			// Ignore
		}
	}

	/**
	 * Returns false both when the file is missing and when deleting it fails.
	 */
	public static boolean deleteResult(final File cacheDir, final long scheduleId, final long jobId) {
		File file = new File(cacheDir, "process_results/" + scheduleId + "/" + jobId);
		return file.exists() && file.delete();
	}

	/**
	 * Returns null when no result file exists for the job.
	 */
	public static CountingProcessListener load(final Context context, final Job job) throws IOException,
			ClassNotFoundException {

		File file = getResultFile(context, job);
		if (!file.exists()) {
			return null;
		}

		ObjectInputStream inputStream = null;

		try {
			inputStream = new ObjectInputStream(new GZIPInputStream(new FileInputStream(file)));
			return (CountingProcessListener) inputStream.readObject();
		} catch (Exception e) {
			file.delete();
			throw e;
		} finally {
			IoUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * The same object serves as both the general listener and the event-specific delegate.
	 */
	public CountingProcessListener(final EventProcessListener delegate) {
		this();
		this.listener = this.delegate = delegate;
	}

	/**
	 * A listener that is not an EventProcessListener replaces only listener, and the previous
	 * delegate stays in place.
	 */
	public void setListener(ProcessListener listener) {
		if (listener == null) {
			this.listener = this.delegate = null;
		} else {
			this.listener = listener;
			if (listener instanceof EventProcessListener) {
				this.delegate = (EventProcessListener) listener;
			}
		}
	}

	@Override
	public void onStarted() {
		if (listener != null) {
			listener.onStarted();
		}
	}

	/**
	 * Adds to the expected total that the notification subclass shows as the progress maximum.
	 */
	public void addCount(int count) {
		success.overallCount += count;
	}

	@Override
	public void onFinished(final String message, final boolean throwable, final boolean forced) {
		endTime = System.currentTimeMillis();

		if (listener != null) {
			listener.onFinished(message, throwable, forced);
		}
	}

	@Override
	public void onTimeZonesChanged(final VEvent component, final TimeZone remote, final TimeZone local) {
		// The zone pair is recorded even when there is no delegate to forward it to.
		success.addTimezonePair(remote, local);

		if (delegate != null) {
			delegate.onTimeZonesChanged(component, remote, local);
		}
	}

	public static enum STATUSTYPE {
		IMPORT, EXPORT, GLOBAL_EXCEPTION;
	}

	@Override
	public void onStatusEvent(OPERATION op, STATE state, String id, String raw, final int position, Exception exception) {
		recordEvent(ProcessListener.TYPE.EVENT, op, state, position);

		StatusObject<VEvent> event = new StatusObject<VEvent>(position, -1, new StatusContent<VEvent>(id, raw), op,
				state, exception);
		events.add(event);
		if (exception != null) {
			log.error("Event, Op: {}, State: {}, id: {}, exc: {}", op, state, id, app.util.ViewUtils.stackTraceToString(exception));
		} else {
			log.trace("Event, Op: {}, State: {}, id: {}", op, state, id);
		}

		if (listener != null) {
			listener.onStatusEvent(op, state, id, raw, position, exception);
		}
	}

	@Override
	public void onEvent(OPERATION op, STATE state, long uid, VEvent component, ContentValues contentValues,
			final int position, Exception exception) {

		// The parsed component is kept only when there are no content values; the same reduced
		// value is also what gets forwarded to the listener.
		boolean contentNeeded = contentValues == null;
		VEvent event = contentNeeded ? component : null;
		recordEvent(ProcessListener.TYPE.EVENT, op, state, position);

		StatusObject<VEvent> status = new StatusObject<VEvent>(position, uid, new StatusContent<VEvent>(event,
				contentValues), op, state, exception);
		events.add(status);
		// Only nonzero ids are mapped, because alarms and attendees are looked up by this id.
		if (uid != 0) {
			eventMappings.put(uid, status);
		}
		if (exception != null) {
			log.error("Event, Op: {}, State: {}, id: {}, exc: {}", op, state, uid, app.util.ViewUtils.stackTraceToString(exception));
		} else {
			log.trace("Event, Op: {}, State: {}, id: {}", op, state, uid);
		}

		if (listener != null) {
			listener.onEvent(op, state, uid, event, contentValues, position, exception);
		}
	}

	@Override
	public void onAlarm(OPERATION op, STATE state, long uid, VAlarm alarm, ContentValues contentValues,
			final int null_int, Exception exception) {

		boolean contentNeeded = contentValues == null;
		VAlarm self = contentNeeded ? alarm : null;
		recordEvent(ProcessListener.TYPE.REMINDER, op, state, null_int);

		if (uid == 0) {
			log.warn("Will not find alarmmapping for eventId 0.");
		} else if (eventMappings.containsKey(uid)) {
			StatusObject<VEvent> event = eventMappings.get(uid);
			event.addAlarm(new StatusObject<VAlarm>(null_int, uid, new StatusContent<VAlarm>(self, contentValues), op,
					state, exception));
		} else {
			log.warn("Not found alarmmapping for eventId {}.", uid);
		}
		if (exception != null) {
			log.error("Alarm, Op: {}, State: {}, id: {}, exc: {}", op, state, uid, app.util.ViewUtils.stackTraceToString(exception));
		} else {
			log.trace("Alarm, Op: {}, State: {}, id: {}", op, state, uid);
		}

		if (listener != null) {
			listener.onAlarm(op, state, uid, self, contentValues, null_int, exception);
		}
	}

	@Override
	public void onAttendee(OPERATION op, STATE state, long uid, Attendee attendee, ContentValues contentValues,
			final int null_int, Exception exception) {

		boolean contentNeeded = contentValues == null;
		Attendee self = contentNeeded ? attendee : null;

		recordEvent(ProcessListener.TYPE.ATTENDEE, op, state, null_int);

		if (uid == 0) {
			log.warn("Will not find attendeemapping for eventId 0.");
		} else if (eventMappings.containsKey(uid)) {
			StatusObject<VEvent> event = eventMappings.get(uid);
			event.addAttendee(new StatusObject<Attendee>(null_int, uid, new StatusContent<Attendee>(self,
					contentValues), op, state, exception));
		} else {
			log.warn("Not found attendeemapping for eventId {}.", uid);
		}

		if (exception != null) {
			log.error("Attendee, Op: {}, State: {}, id: {}, exc: {}", op, state, uid, app.util.ViewUtils.stackTraceToString(exception));
		} else {
			log.trace("Attendee, Op: {}, State: {}, id: {}", op, state, uid);
		}

		if (listener != null) {
			listener.onAttendee(op, state, uid, self, contentValues, null_int, exception);
		}
	}

	public void merge(final CountingProcessListener other) {
		other.startTime = startTime;
		other.endTime = endTime;
		// putAll lets the other listener's entries replace any entries here that use the same id.
		this.eventMappings.putAll(other.getEventMappings());
		this.events.addAll(other.getEvents());
		// Counters are combined through Success.merge, so totals and per-type counts include both
		// runs.
		success.merge(other.getSuccess());
	}

	/**
	 * The only route into the counters from the callbacks, and overridable so a subclass can react
	 * to each recorded item.
	 */
	protected void recordEvent(final TYPE type, final OPERATION op, final STATE state, final int position) {
		success.recordProgress(type, op, state, position);
	}

	public <E extends Exception> void reportError(final Context context, final E exception) {
		ExceptionHandlingListener.reportException(context, exception);
	}

	/**
	 * Sets the direction on each top-level entry; the STATE and OPERATION string lookups use it to
	 * pick their wording.
	 */
	public void applyDirection(StatusObject.DIRECTION direction) {
		List<StatusObject<VEvent>> events = getEvents();

		if (events != null) {
			for (StatusObject<VEvent> statusObject : events) {
				statusObject.setDirection(direction);
			}
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
