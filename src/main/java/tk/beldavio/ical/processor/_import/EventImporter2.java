/*
 * Writes ical4j VEvents into the Android calendar provider for one target calendar, either
 * inserting a new row or updating an existing row by id. Before writing, both paths link a
 * recurrence exception (an event with a non-empty RECURRENCE-ID) to its parent, which is taken
 * from the owning EventImporter's id and value maps or looked up in the database. They then pass
 * the values to the configuration's onEvent hook, assign a sync id and call the provider. An
 * update can first compare the stored row column by column, recording each differing stored value
 * under a "diff_" key in the shared diffValues field, and is skipped when nothing differs. Below
 * API 17 the UID is also stored as an extended property, and counts of missing sync ids and UIDs
 * build up until logSkippedCounts reports them.
 */
package tk.beldavio.ical.processor._import;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.model.ExtendedPropertyHelper;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.model.models.InstanceColumns;
import tk.beldavio.ical.processor.general.EventQuery;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.ical.tools.UriTools;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.ical.tools.timezone.TimeZoneResolver;
import tk.beldavio.android.utils.IoUtils;

/**
 * This class inserts events in the ICS format into the calendar
 */
public class EventImporter2 extends AbstractMicroProcessor {

	/**
	 * Resolves TZID strings to ical4j time zones, so checkTimeZoneField can treat two differently
	 * written ids of the same zone as unchanged.
	 */
	private TimeZoneResolver timeZoneRegistry;

	/**
	 * Target calendar. Its id limits the parent lookups, and isSynced decides how the legacy path
	 * links exceptions and whether an empty stored sync id forces an update.
	 */
	private AndroidCalendar calendar;

	/**
	 * Counts exceptions whose parent had no sync id. It only grows and is reported by
	 * logSkippedCounts.
	 */
	private int missingSyncIdCount = 0;

	/**
	 * Counts events that needed a manual UID but whose component had none.
	 */
	private int missingUidCount = 0;

	/**
	 * True when the account type starts with "com.google". Such calendars skip the
	 * extended-property, attendee-data and UID_2445 comparisons.
	 */
	private boolean isGoogleAccount;

	private boolean logChanges;

	/**
	 * Scratch map for the running update. updateEvent creates it only when useless updates are
	 * skipped and leaves it null otherwise, and the check methods fill it. Because it is instance
	 * state, updateEvent calls on one importer must not overlap.
	 */
	private ContentValues diffValues;

	public EventImporter2(BaseProvider provider, EventImporter processor,
			ImportConfiguration configuration, AndroidCalendar calendar,
			boolean logChanges, TimeZoneResolver timeZoneRegistry) {
		super(provider, processor, configuration);
		this.timeZoneRegistry = timeZoneRegistry;
		this.calendar = calendar;
		isGoogleAccount = calendar.getAccountType() != null
				&& calendar.getAccountType().startsWith("com.google");
		this.logChanges = logChanges;
	}

	/**
	 * Builds the key under which a differing column's stored value is recorded, e.g. "title"
	 * becomes "diff_title".
	 */
	public static final String diffKey(String s) {
		return "diff_" + s;
	}

	/**
	 * Drops the first five characters without checking them, so the argument must be a key built
	 * by diffKey: "diff_title" gives "title".
	 */
	public static final String stripDiffPrefix(String s2) {
		return s2.substring("diff_".length());
	}

	private void applyRecurrenceValues(VEvent component, ContentValues values) {
		// Below API 14 the parent is referenced by sync id, or its EXDATE is edited. From API 14
		// on it is referenced by row id.
		if (Build.VERSION.SDK_INT < 14) {
			fillLegacyParentValues(component, values);
		} else {
			fillParentValues(component, values);
		}
	}

	/**
	 * Below API 17, storeManualUid keeps the UID in an extended property, and fillParentValues
	 * reads the UID from the component instead of the values.
	 */
	private boolean needsManualIdInsert() {
		return Build.VERSION.SDK_INT < 17;
	}

	/**
	 * The counters are never reset, so the report covers every event this instance has handled.
	 */
	public void logSkippedCounts() {
		if (missingSyncIdCount > 0) {
			LOG.warn("[{}] Original events sync id was not found…",
					missingSyncIdCount);
		}
		if (missingUidCount > 0) {
			LOG.warn("[{}] Fallback UIDs missing…", missingUidCount);
		}
	}

	/**
	 * Runs in the finally blocks of insertEvent and updateEvent, after the provider call. The
	 * ICAL_UID it adds therefore reaches the caller's values but not the written row. It acts only
	 * when UID_2445 is null and swallows every exception.
	 */
	private void putFallbackUid(VEvent event, ContentValues values) {
		try {
			if (EventColumns.UID_2445 == null) {
				String uid = EventTools.getEventUid(event);
				if (uid != null) {
					values.put(EventColumns.ICAL_UID, uid);
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Links an exception below API 14. Parent data comes from the import maps first. If no sync id
	 * is found there, the first row in this calendar matching the UID is queried. Synced
	 * calendars, or a zero parent id, get ORIGINAL_EVENT set to the parent's sync id. Local
	 * calendars instead get the original instance time added to the parent row's EXDATE.
	 */
	@SuppressWarnings("unused")
	private void fillLegacyParentValues(VEvent component, ContentValues values) {
		String uid = EventTools.getEventUid(component);
		long parentId = 0;
		int non_recurring = 0;
		String rruleParent = null;
		String title = null;
		String description = null;
		String location = null;
		// The map may hold the UID with id 0, which counts as no parent.
		if (getProcessor().getIdByUid().containsKey(uid)) {
			parentId = getProcessor().getIdByUid().get(uid);
			if (parentId != 0) {
				ContentValues parentValues = getProcessor().getValuesById()
						.get(parentId);
				if (parentValues != null) {
					if (parentValues.containsKey(EventColumns.SYNC_ID)) {
						rruleParent = parentValues
								.getAsString(EventColumns.SYNC_ID);
					}
					if (parentValues.containsKey(EventColumns.ALL_DAY)) {
						non_recurring = parentValues
								.getAsInteger(EventColumns.ALL_DAY);
					}
					if (parentValues.containsKey("title")) {
						title = parentValues.getAsString("title");
					}
					if (parentValues.containsKey("description")) {
						description = parentValues
								.getAsString("description");
					}
					if (parentValues.containsKey("eventLocation")) {
						location = parentValues
								.getAsString("eventLocation");
					}
				}
			}
		}
		// Also reached when the parent is known but its cached values hold no sync id.
		if (rruleParent == null) {
			List<Long> ids = EventTools.findMatchingEventIds(getProvider(),
					null, 0, calendar.getId(), uid, false);
			if (ids == null || ids.size() == 0) {
				LOG.error(
						"Parent for recurring event with {} not found, probably a self recurring outlook event.",
						uid);
				// With no parent found, values stay unlinked and fillMissingFields does not run,
				// so any recurrence columns remain.
				return;
			}
			parentId = ids.get(0);
			Cursor cursor = null;
			try {
				cursor = getProvider().query(
						UriTools.appendId(EventColumns.CONTENT_URI, parentId),
						new String[] { EventColumns.ALL_DAY, EventColumns.SYNC_ID,
								EventColumns.TITLE, EventColumns.DESCRIPTION,
								EventColumns.LOCATION }, null, null, null);
				if (cursor.moveToNext()) {
					non_recurring = cursor.getInt(0);
					rruleParent = cursor.getString(1);
					title = cursor.getString(2);
					description = cursor.getString(3);
					location = cursor.getString(4);
				}
			} finally {
				IoUtils.closeQuietly(cursor);
			}
		}

		if (calendar.isSynced() || parentId == 0) {
			values.put(EventColumns.ORIGINAL_ALL_DAY, non_recurring);
			values.put(EventColumns.ORIGINAL_EVENT, rruleParent);
		} else {
			Uri uri = UriTools.appendId(EventColumns.CONTENT_URI,
					parentId);
			ContentValues parentValues = new ContentValues();
			String existingExceptions = null;
			Cursor cursor = null;
			try {
				// EXDATE is read twice. Index 0 becomes the list that is merged; the copy at index
				// 5 is overwritten by the merged list before the update.
				cursor = getProvider().query(uri,
						new String[] { EventColumns.EXDATE, EventColumns.DTSTART,
								EventColumns.RRULE, EventColumns.EXRULE,
								EventColumns.RDATE, EventColumns.EXDATE }, null, null,
						null);
				if (cursor.moveToNext()) {
					existingExceptions = cursor.getString(0);
					parentValues.put(EventColumns.DTSTART, cursor.getString(1));
					parentValues.put(EventColumns.RRULE, cursor.getString(2));
					parentValues.put(EventColumns.EXRULE, cursor.getString(3));
					parentValues.put(EventColumns.RDATE, cursor.getString(4));
					parentValues.put(EventColumns.EXDATE, cursor.getString(5));
				}
			} finally {
				IoUtils.closeQuietly(cursor);
			}

			// Requires ORIGINAL_INSTANCE_TIME in values. It is formatted with EventTools' date
			// format plus a trailing "Z".
			Date originalTime = new Date(values.getAsLong(EventColumns.ORIGINAL_INSTANCE_TIME));
			@SuppressWarnings("deprecation")
			String newExceptions = EventTools.getDateFormat().format(originalTime) + "Z";
			new Date(values.getAsLong(EventColumns.DTSTART));

			// Prepends the new exception unless its text already occurs: existing "X" and new "Y"
			// give "Y,X", while existing "Y,X" stays unchanged. The test is a substring match.
			if (TextUtils.isEmpty(existingExceptions)) {
				existingExceptions = newExceptions;
			} else if (!existingExceptions.contains(newExceptions)) {
				existingExceptions = newExceptions + ","
						+ existingExceptions;
			}
			parentValues.put(EventColumns.EXDATE, existingExceptions);

			// Writes the parent's DTSTART and recurrence columns back together with the merged
			// EXDATE.
			getProvider().update(uri, parentValues, null, null);
		}
		fillMissingFields(values, title, description, location);
	}

	/**
	 * Returns -1 when the comparison finds no difference, and nothing is written. Otherwise it
	 * returns the provider's updated row count. When differences were found, the diff_ entries
	 * plus "diff_marker" = true are then merged into values for the caller.
	 */
	public int updateEvent(String uid, long eventId, ContentValues values,
			VEvent component) {
		try {
			if (hasRecurrenceId(component)) {
				applyRecurrenceValues(component, values);
			}
			int result = -1;
			diffValues = null;

			// An exception while reading or comparing is swallowed, and the update then goes
			// ahead.
			if (getConfiguration().getSkipUselessUpdates()) {
				Cursor cursor = null;
				try {
					diffValues = new ContentValues();
					cursor = new QueryBuilder(EventColumns.CONTENT_URI, eventId).build2().query(
							getProvider());
					if (cursor.moveToNext()) {
						if (!compareWithCursor(uid, component, cursor, values,
								eventId)) {
							// The inner finally still closes the cursor, and the outer one still
							// adds the fallback UID.
							return -1;
						}
					}
				} catch (Exception ignored) {
				} finally {
					IoUtils.closeQuietly(cursor);
				}
			}
			getConfiguration().onEvent(component, values);
			// Runs after onEvent, so the sync id is assigned on the values as the configuration
			// left them.
			SyncIdAssigner.assignSyncId(values, calendar);

			result = getProvider().update(
					UriTools.appendId(EventColumns.CONTENT_URI, eventId), values, null,
					null);
			// Registration with the processor and manual UID storage happen only when at least one
			// row changed. With logChanges on, a zero count dumps the values.
			if (0 < result) {
				if (needsManualIdInsert()) {
					LOG.debug("[{}] event manual id insertion.", eventId);
					storeManualUid(component, eventId);
				}
				getProcessor().registerEvent(eventId, values, component);
			} else if (logChanges) {
				logValues("Update vevent", component, values);
			}
			// Merged after the provider call, so the diff keys never reach the database.
			if (diffValues != null && diffValues.size() > 0) {
				diffValues.put("diff_marker", true);
				values.putAll(diffValues);
			}
			return result;
		} finally {
			putFallbackUid(component, values);
		}
	}

	private void checkField(String key, CursorTool cursor,
			ContentValues values) {
		checkFieldExcept(key, cursor, values, null);
	}

	/**
	 * Compares as longs: a stored 1000 against a new 2000 records "diff_" + key = 1000. A null
	 * key, or a key absent from values, is skipped.
	 */
	private void checkLongField(String key, CursorTool cursor,
			ContentValues values) {

		if (key == null) {
			return;
		}

		if (!values.containsKey(key)) {
			return;
		}

		long valueCursor = cursor.getLong(key);
		if (valueCursor != values.getAsLong(key)) {
			diffValues.put(diffKey(key), valueCursor);
		}
	}

	/**
	 * Links an exception from API 14 on. ORIGINAL_EVENT gets the parent's row id. The parent's
	 * sync id goes to original_sync_id when it is non-empty; otherwise missingSyncIdCount grows.
	 * The database is searched only when the import maps give no non-zero id.
	 */
	private void fillParentValues(VEvent component, ContentValues values) {
		String uid;
		if (needsManualIdInsert()) {
			uid = EventTools.getEventUid(component);
		} else {
			uid = values.getAsString(EventColumns.UID_2445);
		}
		long parentId = 0;
		int non_recurring = 0;
		String syncId = null;
		String title = null;
		String description = null;
		String location = null;
		if (getProcessor().getIdByUid().containsKey(uid)) {
			parentId = getProcessor().getIdByUid().get(uid);
			if (parentId != 0) {
				ContentValues parentValues = getProcessor().getValuesById()
						.get(parentId);
				if (parentValues != null) {
					if (parentValues.containsKey(EventColumns.ALL_DAY))
						non_recurring = parentValues
								.getAsInteger(EventColumns.ALL_DAY);
					if (parentValues.containsKey("_sync_id"))
						syncId = parentValues.getAsString("_sync_id");
					if (parentValues.containsKey("title"))
						title = parentValues.getAsString("title");
					if (parentValues.containsKey("description"))
						description = parentValues
								.getAsString("description");
					if (parentValues.containsKey("eventLocation"))
						location = parentValues
								.getAsString("eventLocation");
				}
			}
		}

		if (parentId == 0) {
			LOG.debug("Parent is not in importcontext, searching in database.");
			List<Long> ids = EventTools.findMatchingEventIds(getProvider(),
					null, 0, calendar.getId(), uid, false);
			if (ids == null || ids.size() == 0) {
				LOG.error(
						"Parent for recurring event with {} not found, probably a self recurring outlook event.",
						uid);
				return;
			}
			parentId = ids.get(0);
			if (parentId != 0) {
				Cursor cursor = null;
				try {
					cursor = getProvider().query(
							UriTools.appendId(EventColumns.CONTENT_URI, parentId),
							new String[] { EventColumns.ALL_DAY, "_sync_id",
									EventColumns.TITLE, EventColumns.DESCRIPTION, EventColumns.LOCATION },
							null, null, null);
					if (cursor.moveToNext()) {
						non_recurring = cursor.getInt(0);
						syncId = cursor.getString(1);
						title = cursor.getString(2);
						description = cursor.getString(3);
						location = cursor.getString(4);
					}
				} finally {
					IoUtils.closeQuietly(cursor);
				}
			}
		}

		// A zero id from the database lookup leaves values unlinked and unfilled.
		if (parentId != 0) {
			values.put(EventColumns.ORIGINAL_EVENT, parentId);
			values.put(EventColumns.ORIGINAL_ALL_DAY, non_recurring);
			if (!TextUtils.isEmpty(syncId)) {
				values.put("original_sync_id", syncId);
			} else {
				missingSyncIdCount++;
			}
			fillMissingFields(values, title, description, location);
		}
	}

	/**
	 * Logs the component and then each key:value pair of values, one per line.
	 */
	private void logValues(String s, VEvent component, ContentValues values) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, Object> value : values.valueSet()) {
			text.append(value.getKey());
			text.append(":");
			text.append(value.getValue());
			text.append("\n");
		}
		LOG.warn("{} on Values:\n{}", s, component);
		LOG.warn("ContentValues:\n{}", text);
	}

	/**
	 * Returns the new row id, or 0 when the provider gives no URI or a non-positive id. In those
	 * cases the event is neither registered nor given a manual UID.
	 */
	public long insertEvent(VEvent component, ContentValues values) {
		try {

			if (hasRecurrenceId(component)) {
				applyRecurrenceValues(component, values);
			}

			getConfiguration().onEvent(component, values);
			SyncIdAssigner.assignSyncId(values, calendar);

			Uri uri = getProvider().insert(EventColumns.CONTENT_URI, values);

			if (uri == null) {
				if (logChanges) {
					logValues("Insert vevent", component, values);
				}
				return 0;
			}

			long eventId = UriTools
					.lastSegmentId(uri);
			if (eventId <= 0) {
				return 0;
			}

			LOG.debug("[{}] event inserted.", eventId);
			// Unless disabled, checks that the new row appears in Instances at its DTSTART. If it
			// does not, the same values are written again and the check is repeated; that second
			// result is only logged. A failure during this is logged, and the insert still counts.
			if (!getConfiguration().getSkipInsertCheck()) {
				boolean inInstances = isInInstances(eventId, values, false);
				if (!inInstances) {
					try {
						getProvider().update(
								UriTools.appendId(
										EventColumns.CONTENT_URI,
										eventId), values, null, null);
						isInInstances(eventId, values, true);
					} catch (Exception ignored) {
						LOG.error("[{}] event could not be checked.", eventId);
					}
				}
			}
			if (needsManualIdInsert()) {
				LOG.debug("[{}] event manual id insertion.", eventId);
				storeManualUid(component, eventId);
			}
			getProcessor().registerEvent(eventId, values, component);
			return eventId;
		} finally {
			putFallbackUid(component, values);
		}
	}

	/**
	 * Records no difference when the strings are equal, or when both are non-null and the registry
	 * resolves them to equal zones. A null on one side, or an id the registry cannot resolve,
	 * records the stored string.
	 */
	private void checkTimeZoneField(String key, CursorTool cursor,
			ContentValues values) {
		if (!values.containsKey(key)) {
			return;
		}

		String valueCursor = cursor.getString(key);
		String valueContentValues = values.getAsString(key);
		if (TextUtils.equals(valueCursor, valueContentValues)) {
			return;
		}

		if (valueContentValues != null && valueCursor != null) {
			TimeZone cursorTimeZone = timeZoneRegistry.getRegistry()
					.getTimeZone(valueCursor);
			TimeZone contentValuesTimeZone = timeZoneRegistry.getRegistry()
					.getTimeZone(valueContentValues);
			if (cursorTimeZone != null
					&& cursorTimeZone.equals(contentValuesTimeZone)) {
				return;
			}
		}

		diffValues.put(diffKey(key), valueCursor);
	}

	/**
	 * An empty RECURRENCE-ID value counts as none.
	 */
	private boolean hasRecurrenceId(VEvent component) {
		return component.getRecurrenceId() != null
				&& !TextUtils.isEmpty(component.getRecurrenceId().getValue());
	}

	/**
	 * Queries Instances over a 2 ms window around DTSTART (start-1 to start+1) and scans the
	 * returned event ids for eventId. DTSTART must be in values.
	 */
	private boolean isInInstances(long eventId, ContentValues values,
			boolean dummyUpdate) {
		Cursor cursor = null;
		boolean idFound = false;
		long startTime = System.currentTimeMillis();
		try {
			long start = values.getAsLong(EventColumns.DTSTART);
			Uri.Builder builder = InstanceColumns.CONTENT_URI.buildUpon();
			ContentUris.appendId(builder, start - 1);
			ContentUris.appendId(builder, start + 1);
			LOG.debug("URI: {}", builder);
			cursor = getProvider().query(builder.build(),
					new String[] { InstanceColumns.EVENT_ID }, null, null, null);
			while (cursor.moveToNext()) {
				long instanceId = cursor.getLong(0);
				if (instanceId == eventId) {
					idFound = true;
					break;
				}
			}

			LOG.debug("[{}] event found in instances: {}, {}, {}ms", new Object[] { eventId,
					idFound, values.getAsString(EventColumns.TITLE),
					(System.currentTimeMillis() - startTime) });

			return idFound;
		} finally {
			IoUtils.closeQuietly(cursor);
		}
	}

	/**
	 * The UID is read from the component, not from values.
	 */
	private void storeManualUid(VEvent component, long eventId) {
		String uid = EventTools.getEventUid(component);
		if (uid != null) {
			insertManualUid(getProvider(), eventId, uid);
		} else {
			missingUidCount++;
		}
	}

	/**
	 * Stores the UID as an ICAL_UID extended property of eventId, adding query parameters when the
	 * URI lacks the required ones. If EventQuery.queryStartAndTitle finds nothing for the event, a
	 * new row is inserted; otherwise the row whose id is the pair's first element is updated.
	 * Returns whether the provider reported success. Exceptions are logged and give false.
	 */
	public static boolean insertManualUid(BaseProvider provider, long eventId, String uid) {

		ContentValues values = new ContentValues();
		values.put(ExtendedPropertyHelper.EVENT_ID, eventId);
		values.put(ExtendedPropertyHelper.NAME, EventColumns.ICAL_UID);
		values.put(ExtendedPropertyHelper.VALUE, uid);

		Uri ICAL_URI = ExtendedPropertyHelper.contentUri;
		if (!UriTools
				.hasRequiredParams(ICAL_URI)) {
			ICAL_URI = UriTools
					.withQueryParams(ICAL_URI,
							"icalimportexport", AndroidCalendar.ACCOUNT_TYPE_LOCAL);
		}
		Pair<Long, String> startDatePair = EventQuery
				.queryStartAndTitle(provider, eventId);
		if (startDatePair == null) {
			try {
				Uri uri = provider.insert(ICAL_URI, values);
				LOG.debug("[{}] event manual uid inserted: {}", eventId, uri);
				return uri != null;
			} catch (Exception e) {
				LOG.error("[" + eventId + "] event manual uid insertion failed.", e);
				return false;
			}
		} else {
			try {
				int result = provider.update(
						UriTools.appendId(ICAL_URI, startDatePair.first),
						values, null, null);
				LOG.debug("[{}] event manual uid updated: {}", eventId, result);
				return result != 0;
			} catch (Exception e) {
				LOG.error("[" + eventId + "] event manual uid updating failed.", e);
				return false;
			}
		}
	}

	/**
	 * Prepares an exception row: it drops the recurrence columns, turns DURATION into DTEND, and
	 * fills an empty title, description or location from the parent. For example, DTSTART 0 with
	 * DURATION "PT1H" gives DTEND 3600000 if durationToMillis maps one hour to 3600000. An
	 * unparseable duration or a missing DTSTART leaves DURATION in place.
	 */
	private void fillMissingFields(ContentValues values, String title,
			String description, String location) {

		values.remove(EventColumns.EXDATE);
		values.remove(EventColumns.RDATE);
		values.remove(EventColumns.RRULE);
		values.remove(EventColumns.EXRULE);

		if (values.containsKey(EventColumns.DURATION)) {
			try {
				Dur duration = new Dur(
						values.getAsString(EventColumns.DURATION));
				long time = values.getAsLong(EventColumns.DTSTART);
				time += EventTools.durationToMillis(duration);
				values.put(EventColumns.DTEND, time);
				values.remove(EventColumns.DURATION);
			} catch (Exception ignored) {
			}
		}

		String currentTitle = null;
		if (values.containsKey(EventColumns.TITLE)) {
			currentTitle = values.getAsString(EventColumns.TITLE);
		}

		String currentDescription = null;
		if (values.containsKey(EventColumns.DESCRIPTION)) {
			currentDescription = values.getAsString(EventColumns.DESCRIPTION);
		}

		String currentLocation = null;
		if (values.containsKey(EventColumns.LOCATION)) {
			currentLocation = values.getAsString(EventColumns.LOCATION);
		}

		// Only absent or empty values are replaced, so a non-empty title on the exception wins.
		if (TextUtils.isEmpty(currentTitle) && !TextUtils.isEmpty(title)) {
			values.put(EventColumns.TITLE, title);
		}

		if (TextUtils.isEmpty(currentDescription)
				&& !TextUtils.isEmpty(description)) {
			values.put(EventColumns.DESCRIPTION, description);
		}

		if (TextUtils.isEmpty(currentLocation)
				&& !TextUtils.isEmpty(location)) {
			values.put(EventColumns.LOCATION, location);
		}
	}

	/**
	 * @return true if the stored event differs from the new values
	 */
	private boolean compareWithCursor(String uid, VEvent component,
			Cursor cursor, ContentValues values, long eventId) {

		// Each check writes a differing stored value into diffValues. A "tmp" entry only forces a
		// difference without naming a column.
		CursorTool tool = new CursorTool(cursor);

		// An empty stored sync id on a synced calendar forces an update. A non-empty one is copied
		// into values so the update keeps it.
		String valueRecur = tool.getString(EventColumns.SYNC_ID);
		if (TextUtils.isEmpty(valueRecur) && calendar.isSynced()) {
			diffValues.put("tmp", "tmp");
		}

		if (!TextUtils.isEmpty(valueRecur) && diffValues.size() == 0) {
			values.put(EventColumns.SYNC_ID, valueRecur);
		}

		if (!isGoogleAccount) {
			checkLongField(EventColumns.HAS_EXTENDED_PROPERTIES, tool, values);
		}

		// ORIGINAL_EVENT is compared only when values hold a non-zero parent id.
		if (values.containsKey(EventColumns.ORIGINAL_EVENT)
				&& values.getAsLong(EventColumns.ORIGINAL_EVENT) != 0) {
			checkLongField(EventColumns.ORIGINAL_EVENT, tool, values);
		}
		checkLongField(EventColumns.TRANSPARENCY, tool, values);
		checkLongField(EventColumns.GUESTS_CAN_MODIFY, tool, values);
		checkLongField(EventColumns.HAS_ALARM, tool, values);
		checkLongField(EventColumns.STATUS, tool, values);
		checkLongField(EventColumns.ORIGINAL_INSTANCE_TIME, tool, values);
		checkLongField(EventColumns.ACCESS_LEVEL, tool, values);

		checkField(EventColumns.RDATE, tool, values);
		checkField(EventColumns.EXDATE, tool, values);

		checkStringValue(EventColumns.EXRULE, tool, values);
		checkStringValue(EventColumns.RRULE, tool, values);

		checkDuration(tool, values);
		checkTimeZoneField(EventColumns.END_TIMEZONE, tool, values);
		checkTimeZoneField(EventColumns.TIMEZONE, tool, values);

		checkField(EventColumns.LOCATION, tool, values);
		checkField(EventColumns.TITLE, tool, values);
		checkField(EventColumns.DESCRIPTION, tool, values);

		// A stored organizer equal to the uid argument is not treated as a difference.
		checkFieldExcept(EventColumns.ORGANIZER, tool, values, uid);

		// Without a UID_2445 column, the UID is checked against the EventQuery result instead, and
		// any mismatch forces an update.
		if (EventColumns.UID_2445 == null) {
			checkParentUid(eventId, component);
		} else if (!isGoogleAccount) {
			checkField(EventColumns.UID_2445, tool, values);
		}

		checkLongField(EventColumns.DTSTART, tool, values);
		checkLongField(EventColumns.DTEND, tool, values);
		checkLongField(EventColumns.ALL_DAY, tool, values);

		if (!isGoogleAccount) {
			checkLongField(EventColumns.HAS_ATTENDEE_DATA, tool, values);
		}
		return diffValues.size() > 0;
	}

	private void checkParentUid(long eventId, VEvent component) {
		String uid_cursor = getParentUid(eventId);
		String uid_values = EventTools.getEventUid(component);
		if (!TextUtils.equals(uid_cursor, uid_values)) {
			diffValues.put("tmp", "tmp");
		}
	}

	/**
	 * Returns the string half of the pair from EventQuery.queryStartAndTitle, or null when there
	 * is no pair or that string is empty.
	 */
	private String getParentUid(long eventId) {
		Pair<Long, String> queryStartAndTitle = EventQuery.queryStartAndTitle(
				getProvider(), eventId);
		if (queryStartAndTitle != null
				&& !TextUtils.isEmpty(queryStartAndTitle.second)) {
			return queryStartAndTitle.second;
		}
		return null;
	}

	/**
	 * A stored null against a new zero duration such as "PT0S" (letters, zeros, letters) is no
	 * difference. Two non-null values judged the same by EventTools.isSameDuration are no
	 * difference either. Any other text mismatch records the stored value.
	 */
	private void checkDuration(CursorTool tool, ContentValues values) {
		if (!values.containsKey(EventColumns.DURATION)) {
			return;
		}

		String value_values = values.getAsString(EventColumns.DURATION);
		String value_cursor = tool.getString(EventColumns.DURATION);
		if (value_cursor == null && value_values != null
				&& value_values.matches("[a-zA-Z]*0+[a-zA-Z]*")) {
			return;
		}

		if (value_values != null && value_cursor != null
				&& EventTools.isSameDuration(value_values, value_cursor)) {
			return;
		}
		if (!TextUtils.equals(value_values, value_cursor)) {
			diffValues.put(diffKey(EventColumns.DURATION), value_cursor);
		}
	}

	/**
	 * When both values are non-null, EventTools.isSameRecurrenceRule decides, so differently
	 * written but equal rules need not count. Otherwise plain equality applies, with null equal
	 * only to null.
	 */
	private void checkStringValue(String key, CursorTool tool,
			ContentValues values) {
		if (!values.containsKey(key)) {
			return;
		}

		String value_values = values.getAsString(key);
		String value_cursor = tool.getString(key);

		if (value_values != null && value_cursor != null
				&& EventTools.isSameRecurrenceRule(value_values, value_cursor)) {
			return;
		}

		if (!TextUtils.equals(value_cursor, value_values)) {
			diffValues.put(diffKey(key), value_cursor);
		}
	}

	/**
	 * Skips null or absent keys, and also a stored value equal to the exception string. A text
	 * mismatch, including null against non-null, records the stored value.
	 */
	private void checkFieldExcept(String key, CursorTool cursor,
			ContentValues values, String exception) {

		if (key == null) {
			return;
		}

		if (!(values.containsKey(key))) {
			return;
		}

		String valueContentValues = values.getAsString(key);
		String valueCursor = cursor.getString(key);
		if (exception != null && TextUtils.equals(valueCursor, exception)) {
			return;
		}
		if (!TextUtils.equals(valueCursor, valueContentValues)) {
			diffValues.put(diffKey((key)), valueCursor);
		}
	}
}
