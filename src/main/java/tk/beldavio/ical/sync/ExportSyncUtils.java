/*
 * Uploads locally changed Android calendar events to a CalDAV calendar and then marks the local
 * rows as synced. The public initialize loads the modified records through RecurrenceResolver and
 * sets up the ExportProcessor, the base URI and the organizer handling. It then sends each record
 * to deleteEvent, to updateEvent (the record has a uid) or to insertEvent (no uid). Updates and
 * inserts export a record together with its child instances as one iCalendar and store the uid
 * locally. They then send the ICS through the sardine client, fetch the new etag and write the
 * href and etag into the sync columns. handledIds, shared across the loop, stops children that
 * were already exported with their parent from being sent again.
 */
package tk.beldavio.ical.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;
import de.ralrenor.sardine.model.caldav.CalDavEvent;

import app.util.UriUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Organizer;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor.ExportProcessor;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusContent;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._import.EventImporter2;
import tk.beldavio.ical.sync.converters.ConvertingProcessListener;
import tk.beldavio.ical.sync.recurrence.EventRecord;
import tk.beldavio.ical.sync.recurrence.RecurrenceResolver;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.UriTools;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.lifecycle.ICalWriter;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.icalimportexport.R;

public class ExportSyncUtils extends SyncTaskBase<ConvertingProcessListener> {
	private final static Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.sync.ExportSyncUtils");

	/**
	 * Ids of every event already exported in this pass, parents and children alike; cleared by
	 * initialize(calendar, davCalendar).
	 */
	private Set<Long> handledIds = new HashSet<Long>();
	private ExportProcessor processor;
	private CalDavCalendar davCalendar;
	/**
	 * Parsed full URL of the remote calendar; toHref resolves record uids against it.
	 */
	private URI baseUri;

	public ExportSyncUtils(Broadcaster broadcaster, CalDavAccountSync accountSync,
		Context context, BaseProvider database, CalDavSardineImpl sardineImpl) {
		super(broadcaster, accountSync, context, database, sardineImpl);
	}

	private URI toHref(String uid) {
		return UriUtils.resolveUri(baseUri, uid);
	}

	/**
	 * finishProcessing runs first; then the record's id and all of its self-and-child ids are
	 * exported as one iCalendar, and all of them join handledIds so the loop in initialize skips
	 * the children later.
	 */
	private Calendar exportCalendar(EventRecord record) {
		finishProcessing();

		Set<Long> ids = new HashSet<Long>();

		// also drill down parent and child ids
		ids.add(record.getEventId());
		ids.addAll(record.getSelfAndChildIds());

		LOG.debug("Exporting: {}", ids);

		Calendar icalendar = this.processor.export(new EventCursorQuery(this, ids, record), null,
			true, true);

		handledIds.addAll(ids);
		return icalendar;
	}

	public void updateEvent(EventRecord record) {
		VEvent event = null;
		Calendar icalendar = null;
		try {
			getProcessListener().configure(record.getEventId(),
				new Pair<ProcessListener.OPERATION, ProcessListener.OPERATION>(
					ProcessListener.OPERATION.SAVE, ProcessListener.OPERATION.UPDATE));

			icalendar = exportCalendar(record);

			LOG.info("Updateing event: {}, etag: {}", record.getUid(),
				record.getRecurrenceId());
			// If the export produced no VEVENT, the upload is skipped but the record is still
			// counted as handled below.
			if (hasVEvents(icalendar)) {
				event = (VEvent) icalendar.getComponents("VEVENT").get(0);
				String uid = event.getUid().getValue();

				applyOrganizerHandling("update", icalendar);

				// First, local-only pass (localUpdate true): DIRTY and SYNC_DATA1-3 stay untouched
				// and the exported uid is stored; the remote pass after the upload marks the row
				// clean.
				markClean(record, null, uid, null, true);

				getSardine().updateEvent2(toHref(record.getUid()), ICalWriter.toIcsString(icalendar),
					record.getRecurrenceId());

				String tag = fetchEtagForUid(record.getUid(), davCalendar);

				// The record's uid is reused as the remote href stored in SYNC_DATA2 and
				// SYNC_DATA4, and the fetched etag goes into SYNC_DATA1.
				markCleanRemote(record, record.getUid(), null, tag);
			}

			// Remove sync handled event from count
			this.getCurrentListener().getSuccess().overallCount--;
			this.getCurrentListener().merge(getProcessListener());
		} catch (Exception e) {
			// The failure is recorded on the current listener; the nested try then adds the href
			// and the exported calendar to that event's status content, and any error while doing
			// so is swallowed so the sync loop goes on.
			this.getCurrentListener().onEvent(ProcessListener.OPERATION.UPDATE,
				ProcessListener.STATE.FAILED, record.getEventId(), event, null, 1, e);

			try {
				// enrich the content with relevant data
				StatusContent content = ((StatusObject) this.getCurrentListener().getEventMappings()
					.get(record.getEventId())).getContent();
				content.setHref(toHref(record.getUid()).toASCIIString());
				content.setCalendar(icalendar);
			} catch (Exception e2) {
				// catch everything
			}
		}
	}

	public void initialize(boolean writeLocally, AndroidCalendar calendar, CalDavCalendar davCalendar)
		throws Exception {
		getBroadcaster().sendProgressResource(R.string.syncer_progress_checking_for_local_changes);

		List<EventRecord> records = RecurrenceResolver.loadEvents(getDatabase(), calendar);

		// With nothing modified locally, this returns before the calendar, processor and base URI
		// are set up and without merging the listener.
		if ((records == null) || (records.size() == 0)) {
			LOG.info("No local changes found.");
			return;
		}

		getBroadcaster().sendMessage(
			getContext().getString(R.string.syncer_progress_local_changes, records.size()));
		getCurrentListener().addCount(records.size());

		LOG.info("Found: {} locally modified events.", records.size());

		// Sets the calendar, the DAV target, the processor and the organizer handling, and clears
		// handledIds, before any record is processed.
		initialize(calendar, davCalendar);

		int consecutiveConnectionExceptionCount = 0;

		for (EventRecord record : records) {
			if (handledIds.contains(record.getEventId())) {
				LOG.info("Event {} was already handled.", record.getEventId());
				continue;
			}

			// Deleted rows go to deleteEvent; a row with a uid already exists on the server and is
			// updated, and one without a uid is inserted.
			if (record.isDeleted()) {
				deleteEvent(record);
			} else {
				if (record.getUid() != null) {
					updateEvent(record);
				} else {
					insertEvent(record);
				}
			}

			getBroadcaster().sendProgressResourceWithSuccess(
				R.string.syncer_progress_exporting, getCurrentListener().getSuccess());

			// count consecutive operations that ended with connection exceptions
			if (getCurrentListener().countConnectionExceptions() == 0) {
				consecutiveConnectionExceptionCount = 0;
			} else {
				consecutiveConnectionExceptionCount++;
			}

			if (consecutiveConnectionExceptionCount > 1) {
				// abort with the connection exception
				throw getCurrentListener().getConnectionException();
			}
		}

		mergeCurrentListener();
	}

	public void deleteEvent(EventRecord record) {
		int result = 0;
		ContentValues backup = null;

		// A copy of the local row is taken only when writing locally, and it is passed to the
		// listener as the backup on success.
		if (isWriteLocally()) {
			backup = CursorTool.queryFirstRow(getDatabase(),
				new QueryBuilder(EventColumns.CONTENT_URI, record.getEventId()).build2());
		}

		try {
			boolean uploaded = false;
			// The server delete, sent with the record's recurrence id, happens only for records
			// that have a uid.
			if (!TextUtils.isEmpty(record.getUid())) {
				String url = record.getUid();
				getSardine().deleteEvent2(toHref(url), record.getRecurrenceId());
				LOG.debug("Event deleted from server: {}", url);
				uploaded = true;
			}

			// A parent whose delete reached the server removes every local row in this calendar
			// whose SYNC_DATA2 equals the uid; in every other case only this event's row is
			// deleted by id.
			if (record.hasChildren() && uploaded) {
				LOG.debug("Deleting parent event: {}", record.getEventId());

				// Delete all events of the calendar sharing the remote href
				String where = EventColumns.CALENDAR_ID + " = ? AND " + EventColumns.SYNC_DATA2
					+ " = ?";
				String[] bind = {
					getCalendar().getIdAsString(), record.getUid()
				};

				result = getDatabase().delete(EventColumns.CONTENT_URI, where, bind);
			} else {
				// delete the individual event
				LOG.debug("Deleting normal event: {}", record.getEventId());
				result = getDatabase().delete(
					UriTools.appendId(EventColumns.CONTENT_URI, record.getEventId()), null, null);
			}

			LOG.debug("Deleted {} events.", result);
			this.getCurrentListener().onEvent(ProcessListener.OPERATION.DELETE,
				ProcessListener.STATE.SUCCESS, record.getEventId(), (VEvent) null, backup, 1,
				(Exception) null);
		} catch (Exception e) {
			this.getCurrentListener().onEvent(ProcessListener.OPERATION.DELETE,
				ProcessListener.STATE.FAILED, record.getEventId(), (VEvent) null,
				(ContentValues) null, 1, e);

			// enrich the content with relevant data
			((StatusObject) this.getCurrentListener().getEventMappings().get(record.getEventId())).getContent()
				.setHref(toHref(record.getUid()).toASCIIString());
		}
	}

	/**
	 * Uses the etag header from the sardine client's last response if there is one; otherwise it
	 * asks the server for the event at the resolved uid and takes the first result's etag, and
	 * then strips any weak marker.
	 */
	private String fetchEtagForUid(String uid, CalDavCalendar davCalendar) {
		String eTag = null;

		if (getSardine().hasEtag()) {
			eTag = getSardine().getEtag();
			LOG.debug("Last etag from http header: {}", eTag);
		} else {
			List<CalDavEvent> caldavEvents = getSardine().getEvent2(davCalendar,
				toHref(uid).toASCIIString());
			eTag = caldavEvents.get(0).geteTag();
			LOG.debug("Last etag from report: {}", eTag);
		}

		return stripWeakEtag(eTag);
	}

	protected void initialize(AndroidCalendar calendar, CalDavCalendar davCalendar) {
		super.setCalendar(calendar);
		this.davCalendar = davCalendar;

		// The processor is built with the per-event process listener, whose results updateEvent
		// and insertEvent later merge into the current listener.
		baseUri = UriUtils.parseUri(davCalendar.getFullUrl());
		processor = new ExportProcessor(getContext(), false, this.getDatabase(), calendar,
			getProcessListener(), false);
		this.handledIds.clear();

		// A base URL containing "icloud" makes applyOrganizerHandling strip organizers; any other
		// URL uses NONE.
		if (davCalendar.getBaseUrl().contains("icloud")) {
			this.organizerHandling = ORGANIZER_HANDLING.REMOVE;
		} else {
			this.organizerHandling = ORGANIZER_HANDLING.NONE;
		}
	}

	@Override
	public ConvertingProcessListener createProcessListener() {
		return new ConvertingProcessListener();
	}

	/**
	 * Keeps the part of the href that begins at the calendar URL when that URL is found after
	 * index 0; if it is absent (-1) or at index 0, the full ASCII string is returned.
	 */
	private String relativeHref(URI href) {
		String ascii = href.toASCIIString();
		int start = ascii.indexOf(davCalendar.getUrl());

		if (start > 0) {
			return ascii.substring(start);
		}

		LOG.debug("This should have not happened, absolute href could not be realtivized.");
		return ascii;
	}

	public void insertEvent(EventRecord record) {
		VEvent event = null;
		try {
			getProcessListener().configure(record.getEventId(),
				new Pair<ProcessListener.OPERATION, ProcessListener.OPERATION>(
					ProcessListener.OPERATION.SAVE, ProcessListener.OPERATION.INSERT));

			// Unlike update, the target href is built from the exported VEVENT uid, and the stored
			// remote href is its relative form.
			Calendar calendar = exportCalendar(record);
			if (hasVEvents(calendar)) {
				event = (VEvent) calendar.getComponents("VEVENT").get(0);
				String uid = event.getUid().getValue();
				URI href = hrefForEvent(event);

				applyOrganizerHandling("create", calendar);

				LOG.debug("Inserting event: {}", href);
				markClean(record, null, uid, null, true);
				getSardine().createEvent2(href, ICalWriter.toIcsString(calendar));

				String relative = relativeHref(href);
				String tag = fetchEtagForHref(href.toASCIIString(), davCalendar);

				markCleanRemote(record, relative, null, tag);
			}

			// Remove sync handled event from count and update the progress listener
			this.getCurrentListener().getSuccess().overallCount--;
			this.getCurrentListener().merge(getProcessListener());
		} catch (Exception e) {
			this.getCurrentListener().onEvent(ProcessListener.OPERATION.INSERT,
				ProcessListener.STATE.FAILED, record.getEventId(), event, null, 1, e);
		}
	}

	/**
	 * Only VEVENT components are counted; an iCalendar with other components alone counts as
	 * empty.
	 */
	private boolean hasVEvents(Calendar calendar) {
		if (calendar.getComponents("VEVENT").size() > 0) {
			return true;
		}

		LOG.debug("Calendar has no vevents.");
		return false;
	}

	private enum ORGANIZER_HANDLING {
		NONE, REMOVE, ALWAYS_ADD_OR_REPLACE_BY_OWNER
	}

	private ORGANIZER_HANDLING organizerHandling;

	/**
	 * Adjusts the organizer properties of all events according to the configured handling.
	 */
	private void applyOrganizerHandling(String type, Calendar calendar) {
		// REMOVE strips ORGANIZER from every VEVENT and skips all other steps.
		if (this.organizerHandling == ORGANIZER_HANDLING.REMOVE) {
			for (VEvent event : (Iterable<VEvent>) calendar.getComponents("VEVENT")) {
				if (event.getOrganizer() != null) {
					event.getProperties().remove(event.getOrganizer());
				}
			}
		} else {
			// Any organizer that is missing or does not contain the session username is replaced
			// by one built from the username; an exception while building it is ignored, and an
			// organizer already removed stays removed.
			if (this.organizerHandling == ORGANIZER_HANDLING.ALWAYS_ADD_OR_REPLACE_BY_OWNER) {
				for (VEvent event : (Iterable<VEvent>) calendar.getComponents("VEVENT")) {
					Organizer organizer = event.getOrganizer();

					if ((organizer == null) || (!organizer.getValue().contains(getSession().getUsername()))) {
						try {
							if (organizer != null) {
								event.getProperties().remove(organizer);
							}
							organizer = new Organizer(getSession().getUsername());
							event.getProperties().add(organizer);
						} catch (Exception e) {
							// ignore invalid organizer values
						}
					}
				}
			}

			// Remove all organizers and give every event the one of the main event
			Organizer organizer = null;
			Organizer recurringOrgansizer = null;
			// The last organizer found on a master VEVENT (no RECURRENCE-ID) is preferred, with
			// the last override's organizer as the fallback; that one instance is then added to
			// every VEVENT, and if no event had an organizer none is added.
			for (VEvent event : (Iterable<VEvent>) calendar.getComponents("VEVENT")) {
				if (event.getOrganizer() != null) {
					if (event.getRecurrenceId() == null) {
						organizer = event.getOrganizer();
						event.getProperties().remove(organizer);
					} else {
						recurringOrgansizer = event.getOrganizer();
						event.getProperties().remove(recurringOrgansizer);
					}
				}
			}

			if ((organizer != null) || (recurringOrgansizer != null)) {
				if (organizer == null) {
					organizer = recurringOrgansizer;
				}

				for (VEvent event : (Iterable<VEvent>) calendar.getComponents("VEVENT")) {
					event.getProperties().add(organizer);
				}
			}
		}
	}

	private void markCleanRemote(EventRecord record, String remoteUri, String sourceId,
		String remoteTag) {
		markClean(record, remoteUri, sourceId, remoteTag, false);
	}

	private void markClean(EventRecord record, String remoteUri, String sourceId, String remoteTag,
		boolean localUpdate) {
		// The remote pass (localUpdate false) clears DIRTY and stores the escaped href in
		// SYNC_DATA2, the etag in SYNC_DATA1 and "keep" in SYNC_DATA3; the local pass only writes
		// the uid (sourceId).
		ContentValues values = new ContentValues();

		/*
		 * Replace @ by %40, which is a quoted @ character
		 */
		if (!localUpdate) {
			values.put(EventColumns.DIRTY, 0);
			remoteUri = remoteUri.replace("@", "%40");

			values.put(EventColumns.SYNC_DATA2, remoteUri);
			// store the current etag
			values.put(EventColumns.SYNC_DATA1, remoteTag);
			values.put(EventColumns.SYNC_DATA3, "keep");
		}

		if (sourceId != null) {
			// When the uid column constant is null, the uid is written separately for the record
			// and for each child through EventImporter2 instead of through values.
			if (EventColumns.UID_2445 != null) {
				values.put(EventColumns.UID_2445, sourceId);
			} else {
				for (Long id : record.getSelfAndChildIds()) {
					boolean success = EventImporter2.insertManualUid(this.getDatabase(), id, sourceId);
					LOG.debug("Manual uid insertion succeeded: {}", success);
				}
			}
		}

		// Only rows of this calendar that are not deleted, that match
		// RecurrenceResolver.NOT_RECURRING_CLAUSE and that have the given id are updated; bind[1]
		// is filled in again for each id.
		String where = EventColumns.DELETED + " = 0 AND " + EventColumns.CALENDAR_ID + " = ? AND "
			+ EventColumns.ID + " = ? AND " + RecurrenceResolver.NOT_RECURRING_CLAUSE;

		String[] bind = {
			getCalendar().getIdAsString(), null
		};

		ContentValues localValues = values;

		// Parent events additionally keep their recurrence fields.
		if (record.hasChildren()) {
			LOG.debug("Parent event: {}", record.getEventId());
			// The copy keeps the parent's loaded recurrence fields out of values, from which
			// childValues is copied below.
			localValues = new ContentValues(values);
			loadServerFields(record.getEventId(), localValues);
		} else {
			LOG.debug("No parent event: {}", record.getEventId());
		}

		bind[1] = Long.toString(record.getEventId());

		// SYNC_DATA4 is set only on the parent row; during the local pass remoteUri is null.
		localValues.put(EventColumns.SYNC_DATA4, remoteUri);
		int result = getDatabase().update(EventColumns.CONTENT_URI, localValues, where, bind);

		ContentValues childValues = new ContentValues(values);

		// Mark also children as clean.
		if (record.getChildIds() != null) {
			for (Long id : record.getChildIds()) {
				bind[1] = Long.toString(id);

				// Set sync id with new uri!
				if (!localUpdate) {
					// Each child's sync id is the href plus its id, for example "/cal/x.ics" and
					// child 42 give "/cal/x.ics42", with the href as its original sync id;
					// childValues is reused and these keys are overwritten on each iteration.
					childValues.put("_sync_id", remoteUri + id);
					childValues.put("original_sync_id", remoteUri);
				}
				int result2 = getDatabase().update(EventColumns.CONTENT_URI, childValues, where,
					bind);
				result += result2;
			}
		}

		LOG.debug("Events marked as clean: {}", result);
	}

	/**
	 * Copies the stored EXDATE, EXRULE, RDATE, RRULE and DURATION only when they are non-empty,
	 * and DTSTART in every case, into localValues; if the query finds no row nothing is copied,
	 * and the cursor is closed either way.
	 */
	private void loadServerFields(long eventId, ContentValues localValues) {
		Cursor c = null;
		try {
			String[] proj = {
				EventColumns.EXDATE, EventColumns.EXRULE, EventColumns.RDATE, EventColumns.RRULE,
				EventColumns.DTSTART, EventColumns.DURATION
			};

			c = getDatabase().query(
				UriTools.appendId(EventColumns.CONTENT_URI, eventId), proj,
				null, null, null);
			if (c.moveToNext()) {
				String exdate = c.getString(0);
				String exrule = c.getString(1);
				String rdate = c.getString(2);
				String rrule = c.getString(3);

				long dtStart = c.getLong(4);
				String duration = c.getString(5);

				// only copy non-empty values
				if (!TextUtils.isEmpty(exdate)) {
					localValues.put(EventColumns.EXDATE, exdate);
				}

				if (!TextUtils.isEmpty(exrule)) {
					localValues.put(EventColumns.EXRULE, exrule);
				}

				if (!TextUtils.isEmpty(rdate)) {
					localValues.put(EventColumns.RDATE, rdate);
				}

				if (!TextUtils.isEmpty(rrule)) {
					localValues.put(EventColumns.RRULE, rrule);
				}

				if (!TextUtils.isEmpty(duration)) {
					localValues.put(EventColumns.DURATION, duration);
				}

				localValues.put(EventColumns.DTSTART, dtStart);
			}
		} finally {
			IoUtils.closeQuietly(c);
		}
	}

	/**
	 * Same lookup as fetchEtagForUid, but it takes an absolute href string instead of resolving a
	 * uid.
	 */
	private String fetchEtagForHref(String uid, CalDavCalendar davCalendar) {
		String eTag = null;

		if (getSardine().hasEtag()) {
			eTag = getSardine().getEtag();
			LOG.debug("Last etag from http header: {}", eTag);
		} else {
			List<CalDavEvent> caldavEvents = getSardine().getEvent2(davCalendar, uid);
			eTag = caldavEvents.get(0).geteTag();
			LOG.debug("Last etag from report: {}", eTag);
		}

		return stripWeakEtag(eTag);
	}

	private String stripWeakEtag(String eTag) {
		// For example W/"abc" becomes "abc" with its quotes kept; null, empty and strong etags are
		// returned unchanged.
		if (!TextUtils.isEmpty(eTag) && eTag.startsWith("W/")) {
			LOG.debug("Removed weak etag: {}", eTag);

			// drop the weak marker
			eTag = eTag.substring(2);
		}

		return eTag;
	}

	private URI hrefForEvent(VEvent event) {
		return buildHref(event, davCalendar);
	}

	/**
	 * Slashes are removed from the uid before URL-encoding, then the result plus ".ics" is
	 * appended to the calendar's full URL with a "/" separator when needed; for example full URL
	 * "/dav/cal" and uid "a/b" give "/dav/cal/ab.ics".
	 */
	public static URI buildHref(VEvent event, CalDavCalendar davCalendar) {
		final String uid = event.getUid().getValue();

		String url = uid.replace("/", "");
		url = UriUtils.urlEncode(url);

		LOG.trace("Created href from uid: {} -> {}", uid, url);

		String fullUrl = davCalendar.getFullUrl();

		if (!url.startsWith("/") && !davCalendar.getFullUrl().endsWith("/")) {
			fullUrl += "/";
		}

		fullUrl += url + ".ics";

		return UriUtils.parseUri(fullUrl);
	}
}
