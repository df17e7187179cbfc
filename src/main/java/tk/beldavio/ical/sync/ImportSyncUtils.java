/*
 * Imports one remote CalDAV calendar into a local Android calendar. syncCalendar fetches either
 * the changes since the stored sync token or, failing that, the full event list. It then deletes
 * events the server reports as removed and resolves each remaining event against local rows by
 * href and etag. Changed or new events are imported in batches: their bodies are fetched first,
 * then each one is parsed and passed to the InsertProcessor. During a full fetch, every local
 * event is first tagged "delete" in SYNC_DATA3, and events still present on the server are
 * retagged "keep". On failure, all of them are retagged "keep". prepareImport must run before any
 * per-event step, because it sets the calendar, the processor and the parser.
 */
package tk.beldavio.ical.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.collect.Lists;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import de.ralrenor.sardine.impl.handler.caldav.InvalidResponseException;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;
import de.ralrenor.sardine.model.caldav.CalDavEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.exceptions.EmptyEventBodyException;
import tk.beldavio.ical.model.CalendarFixer;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._import.CalDavEventValueFiller;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.UriTools;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.icalimportexport.R;

public class ImportSyncUtils extends SyncTaskBase<CountingProcessListener> {

	private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.sync.ImportSyncUtils");

	private InsertProcessor processor;
	private TimeZoneAwareCalendarBuilder icalParser;
	private CalDavEventValueFiller eventPreparer;
	private ImportConfiguration importConfiguration;
	/**
	 * When true, an event whose body still cannot be loaded is skipped silently instead of being
	 * reported as a failed insert.
	 */
	private boolean ignoreEmptyEventBody;

	public ImportSyncUtils(final Broadcaster broadcaster, final CalDavAccountSync session,
						   final Context context, final BaseProvider database,
						   final CalDavSardineImpl sardine, final boolean ignoreEmptyEventBody) {
		super(broadcaster, session, context, database, sardine);
		// configureImport already works here because the superclass constructor has stored the
		// context it reads preferences from.
		configureImport();
		this.ignoreEmptyEventBody = ignoreEmptyEventBody;
	}

	/**
	 * Writes the tag into SYNC_DATA3 of every event in the current calendar, not just of selected
	 * events.
	 */
	private void deleteTaggedEvents(final String tag) {
		QueryBuilder queryBuilder = new QueryBuilder();
		queryBuilder.setUri(EventColumns.CONTENT_URI);
		queryBuilder.where(EventColumns.CALENDAR_ID, getCalendar().getId());
		queryBuilder.putString(EventColumns.SYNC_DATA3, tag);
		int count = queryBuilder.build2().update(getDatabase());

		if (count > 0) {
			LOG.debug("Events tagged for deletion, {}", count);
		}
	}

	private void configureImport() {
		importConfiguration = new ImportConfiguration();
		importConfiguration.setUseAttendees(true);
		importConfiguration.setDontUseExtendedSearch(true);
		importConfiguration.setSkipUselessUpdates(false);
		importConfiguration.setSkipInsertCheck(PreferenceStore.getInstance(getContext()).isSkipInsertCheck());
	}

	/**
	 * Syncs the local calendar with the given remote caldav calendar.
	 *
	 * @param batchImportSize Number of events to import at once. Minimum is 1.
	 */
	@SneakyThrows
	public void syncCalendar(final CalDavCalendar remoteCalendar, final AndroidCalendar localCalendar, final int batchImportSize) {
		// The local calendar must be set before any query below, since every filter uses its id.
		prepareImport(localCalendar, remoteCalendar);

		try {

			boolean needsCleanup = false;
			boolean writeSyncTokenBack = false;
			List<CalDavEvent> events = null;

			try {
				getBroadcaster().sendProgressResource(R.string.syncer_progress_loading_remote_events);
				// Incremental path: only changes since the stored token are fetched, and a new
				// token is kept on the remote calendar object when the server returns one.
				if (!TextUtils.isEmpty(localCalendar.getSyncToken())) {
					try {
						Pair<List<CalDavEvent>, String> syncContent = getSardine().getEventsWithSyncToken2(remoteCalendar, localCalendar.getSyncToken());
						events = syncContent.first;
						LOG.debug("Setting sync token from {} to {}", getCalendar().getSyncToken(), syncContent.second);
						if (!TextUtils.isEmpty(syncContent.second)) {
							remoteCalendar.setSyncToken(syncContent.second);
						}
						writeSyncTokenBack = true;
					} catch (Exception ex) {
						LOG.error("Retrieving sync token failed…", ex);
					}
				}

				// Full fetch: the whole calendar is listed and every local event is first tagged
				// for deletion.
				if (!writeSyncTokenBack) {
					events = getSardine().getEvents2(remoteCalendar);

					// Tag all local events; events still present on the server are tagged with "keep" below.
					deleteTaggedEvents("delete");
				}

				// Cleanup is only needed after the full-fetch tagging, so that a failure does not
				// leave every event marked for deletion.
				needsCleanup = !writeSyncTokenBack;

				List<Pair<Long, CalDavEvent>> foundEvents = new LinkedList<Pair<Long, CalDavEvent>>();
				List<CalDavEvent> deletedEvents = new LinkedList<CalDavEvent>();
				ArrayList<ContentProviderOperation> bulkCopyUpdateOps = new ArrayList<ContentProviderOperation>();

				for (CalDavEvent calDavEvent : events) {

					if (calDavEvent.isDeleted()) {
						deletedEvents.add(calDavEvent);
						continue;
					}

					long id = resolveLocalId(calDavEvent);

					// Resolved ids are -1 for a new event, a row id for a changed event, or -2 for
					// an unchanged one. Unchanged events are only retagged "keep" during a full
					// fetch.
					if (id != -2) {
						foundEvents.add(new Pair<Long, CalDavEvent>(id, calDavEvent));
					} else if (!writeSyncTokenBack) {
						bulkCopyUpdateOps.add(buildKeepOperation(calDavEvent.getRelativeHref()));
					}

				}

				// Found events are counted in advance; importEvent later subtracts one for each
				// successful event before merging.
				getCurrentListener().addCount(foundEvents.size());

				QueryBuilder deleteQueryBuilder;
				QueryBuilder.Query query;

				// Each deleted event is matched by either href form, in the same way as
				// resolveLocalId.
				for (CalDavEvent event : deletedEvents) {

					deleteQueryBuilder = new QueryBuilder();
					deleteQueryBuilder.setUri(EventColumns.CONTENT_URI);
					deleteQueryBuilder.where(EventColumns.CALENDAR_ID, getCalendar().getId());
					deleteQueryBuilder.andOpenBracket(EventColumns.SYNC_DATA2, event.getRelativeHref());
					deleteQueryBuilder.or(EventColumns.SYNC_DATA2, event.getFixedRelativeHref());
					deleteQueryBuilder.closeBracket();

					query = deleteQueryBuilder.build2();

					ContentValues deletedEvent = null;

					// When writing locally, the row is read before it is deleted so the listener
					// can receive its local values and id.
					if (isWriteLocally()) {
						deletedEvent = CursorTool.queryFirstRow(getDatabase(), query);
					}

					int delrows = query.delete(getDatabase());

					// A success is reported only when a row was actually removed; server deletions
					// with no local match are not reported.
					if (delrows > 0) {
						if (deletedEvent == null) {
							getCurrentListener().onStatusEvent(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS, event.getAbsoluteHref(), null, 1, null);
						} else {
							getCurrentListener().onEvent(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS, deletedEvent.getAsLong(EventColumns.ID), (VEvent) null, deletedEvent, 1, (Exception) null);
						}
					}
				}

				markEventsToKeep(bulkCopyUpdateOps);

				// Lists.partition throws when batchImportSize is below 1; for example, 250 events
				// with a size of 100 form batches of 100, 100 and 50.
				List<List<Pair<Long, CalDavEvent>>> partition = Lists.partition(foundEvents, batchImportSize);

				for (List<Pair<Long, CalDavEvent>> listPartition : partition) {
					importEvents(remoteCalendar, listPartition);
				}

			} catch (Exception ex) {
				// Retags all events in the calendar as "keep", which undoes the earlier "delete"
				// tagging.
				if (needsCleanup) {
					LOG.warn("Syncing to server failed, will unmark events from deletion…");
					deleteTaggedEvents("keep");
				}

				// @SneakyThrows lets the caught checked exception be rethrown without declaring
				// it.
				throw ex;

			}
		} finally {
			// The run's counts are merged into the overall listener even when the sync fails.
			mergeCurrentListener();
		}
	}

	@Override
	protected void mergeCurrentListener() {
		// The processor is cancelled before merging; it is null only if prepareImport never ran.
		if (processor != null) {
			processor.cancel();
		}

		super.mergeCurrentListener();
	}

	private void markEventsToKeep(ArrayList<ContentProviderOperation> bulkCopyUpdateOps) {
		if (bulkCopyUpdateOps.isEmpty()) {
			return;
		}

		// The returned array is read as success, overall and failed counts in that order.
		int[] counts = getDatabase().countResults("com.android.calendar", bulkCopyUpdateOps);
		LOG.debug("Marked events to keep: success: {}, overall marked: {}, failed: {}", new Object[] { counts[0], counts[1], counts[2] });
	}

	private void importEvents(final CalDavCalendar calendar, final List<Pair<Long, CalDavEvent>> foundEvents) {
		if (foundEvents.size() == 0) {
			LOG.debug("Nothing to load from server.");
			return;
		}

		try {
			// Bodies are loaded in one multi-get through a lazy view of the pairs. If the batch
			// request fails, each event falls back to a single fetch in the loop below.
			getSardine().getMultiEventBodies2(calendar, Lists.transform(foundEvents, new EventFromPairFunction(this)));
		} catch (InvalidResponseException e) {
			LOG.error("Batch retrieval failed…", e);
		}

		for (Pair<Long, CalDavEvent> eventPair : foundEvents) {
			long id = eventPair.first;
			CalDavEvent event = eventPair.second;

			if (TextUtils.isEmpty(event.getVevent())) {
				try {
					// Fallback for bodies the batch request did not fill in; if this also fails,
					// the event is not imported in this run.
					getSardine().getEventBodyFallback2(event);
				} catch (Exception ex) {
					LOG.error("Found empty event body: [{}]->[{}]->[{}]", new Object[] { ignoreEmptyEventBody, event.getAbsoluteHref(), event.getRelativeHref() });

					if (!ignoreEmptyEventBody) {
						getCurrentListener().onStatusEvent(ProcessListener.OPERATION.INSERT, ProcessListener.STATE.FAILED,
								event.getAbsoluteHref(), null, 1, new EmptyEventBodyException(ex));
					}
					continue;
				}
			}

			LOG.debug("{} event locally: {}", id == -1 ? "insert" : "update", event.getRelativeHref());
			importEvent(id, event);
			// The body is dropped after import to free memory for the following events.
			event.setVevent(null);
		}

		getBroadcaster().sendProgressResourceWithSuccess(R.string.syncer_progress_importing, getCurrentListener().getSuccess());
	}

	/**
	 * Returns the local id of the given event (which matched the search operations) to be reused or
	 * -1 if no event matches or -2 if local event is up to date.
	 *
	 * @param event The event for which a matching local event should be resolved.
	 */
	@SneakyThrows
	private long resolveLocalId(final CalDavEvent event) {
		// A local row matches when SYNC_DATA2 equals either the relative href or its fixed form;
		// only the first matching row is used.
		QueryBuilder queryBuilder = new QueryBuilder();
		queryBuilder.setUri(EventColumns.CONTENT_URI);
		queryBuilder.setProjection(EventColumns.ID, EventColumns.SYNC_DATA1, EventColumns.SYNC_DATA2);
		queryBuilder.where(EventColumns.CALENDAR_ID, getCalendar().getId());
		queryBuilder.andOpenBracket(EventColumns.SYNC_DATA2, event.getRelativeHref());
		queryBuilder.or(EventColumns.SYNC_DATA2, event.getFixedRelativeHref());
		queryBuilder.closeBracket();

		QueryBuilder.Query query = queryBuilder.build2();

		Cursor eventIds = null;

		List<Long> updateIds = null;

		try {
			eventIds = query.query(getDatabase());

			if (eventIds.moveToNext()) {
				LOG.debug("Local href: {}, remote href: {}", eventIds.getString(2), event.getRelativeHref());
				// If the row matched through the fixed href, its stored href is rewritten to the
				// relative one in the finally block. This happens even when -2 is returned.
				if (!TextUtils.equals(event.getRelativeHref(), eventIds.getString(2))) {
					LOG.debug("Sync href needs update…");
					updateIds = new LinkedList<Long>();
					updateIds.add(eventIds.getLong(0));
				}
				// SYNC_DATA1 holds the local etag; for example, "a1" stored locally and "a1" on
				// the server yields -2, while "b2" on the server yields the row id.
				if (TextUtils.equals(event.geteTag(), eventIds.getString(1))) {
					LOG.debug("etags match, no update required.");
					return -2;
				} else {
					LOG.debug("etags don't match, update required: local: {}, remote: {}", eventIds.getString(1), event.geteTag());
					return eventIds.getLong(0);
				}

			} else {
				return -1;
			}
		} finally {
			// The cursor is closed before the href updates run, on every return path.
			IoUtils.closeQuietly(eventIds);

			if (updateIds != null) {
				for (long updateId : updateIds) {
					queryBuilder = new QueryBuilder();
					queryBuilder.setUri(UriTools.appendId(EventColumns.CONTENT_URI, updateId));
					queryBuilder.putString(EventColumns.SYNC_DATA2, event.getRelativeHref());
					queryBuilder.build2().update(getDatabase());
				}
			}

		}
	}

	private ContentProviderOperation buildKeepOperation(final String href) {
		QueryBuilder queryBuilder = new QueryBuilder();
		queryBuilder.setUri(EventColumns.CONTENT_URI);
		// Unlike the lookups, this matches only the exact relative href, not the fixed form.
		queryBuilder.where(EventColumns.SYNC_DATA2, href);
		queryBuilder.and(EventColumns.CALENDAR_ID, getCalendar().getId());
		QueryBuilder.Query query = queryBuilder.build2();

		return query.updateBuilder(getDatabase()).withValue(EventColumns.SYNC_DATA3, "keep").build();
	}

	protected void prepareImport(final AndroidCalendar localCalendar, final CalDavCalendar remoteCalendar) {
		super.setCalendar(localCalendar);

		// A new processor is created for each calendar; it reports into this helper's per-event
		// listener.
		processor = new InsertProcessor(getContext(), false, getDatabase(), getProcessListener(), false);
		icalParser = new TimeZoneAwareCalendarBuilder();
		this.eventPreparer = new CalDavEventValueFiller();

		importConfiguration.setIsCaldav(true);
		importConfiguration.setListener(eventPreparer);
		importConfiguration.setDefaultVTimezone(remoteCalendar.getDefaultVTimeZone());
		importConfiguration.setDontUseExtendedSearch(true);
	}

	/**
	 * @param id    Local event id. -1 if insert, else update.
	 * @param event The calDav event instance.
	 */
	private void importEvent(long id, final CalDavEvent event) {
		ProcessListener.OPERATION operation = id == -1 ? ProcessListener.OPERATION.INSERT : ProcessListener.OPERATION.UPDATE;

		try {

			// Clears the per-event listener so that its failure count and events cover only this
			// event.
			finishProcessing();

			// don't preset an id in case of an insert
			if (id != -1) {
				// Bodies containing RECURRENCE-ID are imported without a preset id, so the
				// processor does not reuse the matched row id for them.
				if (event.getVevent().contains("RECURRENCE-ID")) {
					LOG.info("Wont preset id.");
					importConfiguration.resetEventId();
				} else {
					LOG.debug("Presetting event id: {}", id);
					importConfiguration.setEventId(id);
				}
			} else {
				importConfiguration.resetEventId();
			}

			eventPreparer.setCalDavEvent(event);

			net.fortuna.ical4j.model.Calendar calendar = icalParser.parseCalendar(event.getVevent());

			CalendarFixer.fix(calendar);

			processor.importCalendar(getCalendar(), calendar, null, importConfiguration);

			// On failure, one failed status is reported to the run listener for each event the
			// processor recorded.
			if (getProcessListener().getSuccess().countFailedEvents() > 0) {
				for (StatusObject<VEvent> statusObject : getProcessListener().getEvents()) {
					getCurrentListener().onStatusEvent(operation, ProcessListener.STATE.FAILED, event.getAbsoluteHref(), event.getVevent(), 1, statusObject.getException());
				}
			} else {
				// This takes back the advance count from syncCalendar before the processor's
				// results are merged in.
				getCurrentListener().getSuccess().overallCount--;
				getCurrentListener().merge(getProcessListener());
			}

		} catch (Exception ex) {
			// Parse or import errors are recorded as a failure of this event and do not stop the
			// batch.
			getCurrentListener().onStatusEvent(operation, ProcessListener.STATE.FAILED, event.getAbsoluteHref(), event.getVevent(), 1, ex);
		}
	}

	@Override
	protected CountingProcessListener createProcessListener() {
		return new CountingProcessListener();
	}
}
