/*
 * Stores import tags as extended properties attached to a hidden holder event, which lives in a
 * hidden local calendar found by a fixed calendar name. The constructor loads the calendar's tag
 * keys and runs a one-time migration. The migration moves rows stored under a fixed event id onto
 * per-name holder events, then deletes the old rows. Tag operations build extended-property
 * selectors from calendarTag and each loaded key, and the holder event id is cached after its
 * first lookup. A static sweep deletes holder calendars whose holder events no longer carry any
 * extended properties.
 */
package tk.beldavio.ical.processor._import.tag;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.ExtendedPropertyHelper;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.UriTools;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.provider.BaseProvider;

public class TagImportHandler extends ImportHandler {

	private static final Logger log = LoggerFactory
			.getLogger("tk.beldavio.ical.processor._import.tag.WorkarroundTagHandler");

	/**
	 * Holder event id for calendarTag; 0 means it has not been looked up yet.
	 */
	private long cachedTagId;
	/**
	 * Tag keys read for this calendar; an empty list makes addTagOperations and deleteTags do
	 * nothing.
	 */
	private List<String> tags;

	public TagImportHandler(ImportConfiguration configuration, AndroidCalendar androidCalendar, BaseProvider provider,
	                        Context context) {
		super(configuration, androidCalendar, provider);
		try {
			tags = ExtendedPropertyHelper.queryCalendarKeys(provider, androidCalendar);
		} catch (Exception e) {
			log.error("Reading calendar tag keys failed\u2026", e);
			// On a failed read the handler still works, just without keys to delete.
			tags = new ArrayList<>();
		}

		final PreferenceStore instance = PreferenceStore.getInstance(context);

		// The finally sets the flag even when migration throws, so later instances skip migration.
		try {
			if (!instance.isTagsMigrated()) {
				migrateTags();
			}
		} finally {
			// FIXME never migrate again ?!
			instance.setTagsMigrated(true);
		}
	}

	public static void cleanUnusedTagCalendars(Context context) {
		long start = System.currentTimeMillis();

		int delCal = 0;
		// Ids are collected and the cursor closed before any deletion starts, so no cursor stays
		// open while rows are removed.
		List<Long> ids = new ArrayList<>();
		try {
			BaseProvider provider = BaseProvider.forResolver(context.getContentResolver());

			Cursor cursor = null;

			try {
				final QueryBuilder query = new QueryBuilder(AndroidCalendar.CONTENT_URI);
				query.whereClause(AndroidCalendar.NAME, "iCalImportExportTagHolderCalendarDontUseDontDelete");
				query.selectColumns(new String[]{AndroidCalendar.ID});
				cursor = query.queryWith(provider);

				while (cursor.moveToNext()) {
					ids.add(cursor.getLong(0));
				}
			} finally {
				IoUtils.closeQuietly(cursor);
			}

			for (Long id : ids) {
				delCal += deleteTagCalendarIfUnused(id, provider);
			}

		} catch (Exception e) {
			log.info("Analizing with failure took: {}ms, {}", (System.currentTimeMillis() - start), e);
		} finally {
			// Runs on success and failure alike; delCal and ids.size() show how far the sweep got.
			log.info("Analizing took: {}ms, {} unused tag calendars deleted, {} tag calendars at all\u2026",
					new Object[]{(System.currentTimeMillis() - start), delCal, ids.size()});
		}
	}

	private void migrateTags() {
		int protectivlyDeleted = 0;
		int added = 0;
		int wasnt = 0;

		try {
			log.info("Starting tag migration\u2026");
			final QueryBuilder dirtyTagsQuery = new QueryBuilder(ExtendedPropertyHelper.contentUri);
			dirtyTagsQuery.whereClause(ExtendedPropertyHelper.EVENT_ID, 9223372036854775806L);
			dirtyTagsQuery.selectColumns(new String[]{ExtendedPropertyHelper.NAME, ExtendedPropertyHelper.VALUE});
			final List<ContentValues> dirtyTagsList = CursorTool.queryAllRows(provider, dirtyTagsQuery.build2());
			Map<String, Long> nameToTagId = new HashMap<>();

			// Each row has its own try, so a bad row is counted in wasnt and the loop goes on to
			// the next one.
			for (ContentValues dirty : dirtyTagsList) {
				try {
					String name = dirty.getAsString(ExtendedPropertyHelper.NAME);
					// The stored value splits into uid and original event id; a missing part or a
					// non-numeric id throws and lands in the per-row catch.
					String[] split = ExtendedPropertyHelper.splitKey(dirty.getAsString(ExtendedPropertyHelper.VALUE));
					String uid = split[0];
					long origId = Long.parseLong(split[1]);


					// Caches one holder id per tag name, so the holder lookup runs once per
					// distinct name.
					Long tagId = nameToTagId.get(name);
					if (tagId == null) {
						tagId = getOrCreateTagEvent(name, true);
						nameToTagId.put(name, tagId);
					}

					final ContentValues cleaned = new ContentValues();
					cleaned.put(ExtendedPropertyHelper.EVENT_ID, tagId);
					cleaned.put(ExtendedPropertyHelper.NAME, name);
					cleaned.put(ExtendedPropertyHelper.VALUE, ExtendedPropertyHelper.buildKey(uid, origId));

					if (accountProvider.insert(ExtendedPropertyHelper.contentUri, cleaned) != null) {
						added++;
					} else {
						wasnt++;
					}
				} catch (Exception e) {
					log.error("Current tag migration failed\u2026", e);
					wasnt++;
				}
			}
		} catch (Exception e) {
			log.error("Tag migration failed\u2026", e);
		} finally {
			/* The old tag entries are removed whether the migration succeeded or not */
			try {
				final QueryBuilder deprecatedQuery = new QueryBuilder(ExtendedPropertyHelper.contentUri);
				deprecatedQuery.whereClause(ExtendedPropertyHelper.EVENT_ID, 9223372036854775806L);
				// Deletes every row still stored under the fixed event id, including rows whose
				// copy failed.
				protectivlyDeleted = deprecatedQuery.deleteWith(accountProvider);
				log.info("Tag migration finished, moved: [{}], failed: [{}], deleted [{}] tags\u2026",
						new Object[]{added, wasnt, protectivlyDeleted});
			} catch (Exception e) {
				log.error("Deleting deprecated tags failed\u2026", e);
			}
		}
	}

	@Override
	protected long getTagHolderId(long id) {
		// The id argument is ignored; every event shares the one holder found for calendarTag,
		// which is created on first use.
		if (cachedTagId == 0) {
			cachedTagId = lookupTagHolderId(true);
		}
		return cachedTagId;
	}

	@Override
	protected boolean supportsEventTags() {
		return false;
	}

	private long lookupTagHolderId(boolean createIfNeeded) {
		return getOrCreateTagEvent(calendarTag, createIfNeeded);
	}

	@Override
	protected Logger getLogger() {
		return log;
	}

	/**
	 * Deletes the tag calendar if none of its holder events carries tags anymore
	 *
	 * @param id       of the calendar that contains the tag holder events
	 * @param provider used to query and delete
	 * @return the number of deleted calendars, 0 if the calendar is still in use
	 */
	private static int deleteTagCalendarIfUnused(long id, BaseProvider provider) {

		// An id of 0 is the not-found value used elsewhere in this class, so nothing is queried.
		if (id == 0) return 0;

		final List<Long> eventsIds = new ArrayList<>();
		Cursor cursor = null;

		try {
			final QueryBuilder query = new QueryBuilder(EventColumns.CONTENT_URI);
			query.whereClause(EventColumns.CALENDAR_ID, id);
			query.selectColumns(new String[]{EventColumns.ID, EventColumns.TITLE});
			cursor = query.queryWith(provider);
			while (cursor.moveToNext()) {
				// Any event whose title is not the holder title keeps the whole calendar, and the
				// method returns before any deletion.
				if (!TextUtils.equals("iCal Import/Export Tag holder event", cursor.getString(1))) {
					log.info("Uuups someone used the tagholder for events\u2026");
					return 0;
				}

				eventsIds.add(cursor.getLong(0));
			}
		} finally {
			IoUtils.closeQuietly(cursor);
		}

		int result = 0;
		// Sums extended properties over all holder events. Example: two holders with 0 and 3
		// properties give result 3, so the calendar is kept.
		if (!eventsIds.isEmpty()) {
			/* Count the tags still attached to the holder events */
			for (Long eventId : eventsIds) {
				try {
					final QueryBuilder queryBuilder = new QueryBuilder(ExtendedPropertyHelper.contentUri);
					queryBuilder.whereClause(ExtendedPropertyHelper.EVENT_ID, eventId);
					queryBuilder.selectColumns(new String[]{ExtendedPropertyHelper._ID});
					cursor = queryBuilder.queryWith(provider);
					result += cursor.getCount();
				} finally {
					IoUtils.closeQuietly(cursor);
				}

			}
		}

		// A calendar with no events at all also reaches this point with result 0 and is deleted.
		if (result == 0) {
			return new QueryBuilder(AndroidCalendar.CONTENT_URI, id).deleteWith(provider);
		} else {
			return 0;
		}
	}


	@Override
	public void addTagOperations(long id, List<ContentProviderOperation> operations) {
		// Queues one delete per known key; nothing runs until the caller applies the operation
		// list.
		for (String tag : tags) {
			final QueryBuilder queryBuilder = new QueryBuilder();
			queryBuilder.setUri(ExtendedPropertyHelper.contentUri);
			queryBuilder.where(ExtendedPropertyHelper.NAME, calendarTag);
			queryBuilder.and(ExtendedPropertyHelper.VALUE, (Object) ExtendedPropertyHelper.buildKey(tag, id));
			operations.add(queryBuilder.build2().deleteOperation(accountProvider));
		}
	}

	@Override
	public void deleteTags(long eventId) {
		for (String tag : tags) {
			// Failures are swallowed per key, so the remaining keys are still deleted.
			try {
				final int delete = accountProvider.delete(ExtendedPropertyHelper.contentUri, ExtendedPropertyHelper.NAME + " = ? AND " + ExtendedPropertyHelper.VALUE + " = ?", new String[]{
						calendarTag, ExtendedPropertyHelper.buildKey(tag, eventId)
				});
				log.debug("Tag deleted: {}", delete);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void removeTagHolderEvents() {
		// Uses the cached id if present; otherwise it looks the holder up with creation disabled,
		// so removing never creates one.
		long id = cachedTagId;
		if (id == 0) {
			// Not cached yet: look the holder event up without creating it
			id = lookupTagHolderId(false);
		}

		if (id != 0) {
			accountProvider.delete(UriTools.appendId(EventColumns.CONTENT_URI, id), null, null);
		}
	}


	private long getOrCreateTagEvent(String uid, boolean createIfNeeded) {

		final long id = getOrCreateTagCalendar(createIfNeeded);
		final ContentValues data;

		// A 0 calendar id means no holder calendar exists and none was created.
		if (id == 0) return 0;

		final QueryBuilder query = new QueryBuilder(EventColumns.CONTENT_URI);
		// The query filters only by calendar, so the first event found is returned whatever uid is
		// passed. The uid is written only into a newly created event's description.
		query.whereClause(EventColumns.CALENDAR_ID, id);
		query.selectColumns(new String[]{EventColumns.ID, EventColumns.DESCRIPTION});
		final List<ContentValues> list = CursorTool.queryAllRows(provider, query.build2());

		if (list == null || list.size() == 0) {
			if (!createIfNeeded) {
				return 0;
			}

			data = new ContentValues();
			data.put(EventColumns.CALENDAR_ID, id);
			// Fixed start and end times, 3600000 ms apart.
			data.put(EventColumns.DTSTART, 946681200000L);
			data.put(EventColumns.DTEND, 946684800000L);
			data.put(EventColumns.TITLE, "iCal Import/Export Tag holder event");
			data.put(EventColumns.DESCRIPTION, uid);
			// The new event id is parsed from the last path segment of the returned URI.
			return Long.parseLong(this.provider.insert(toSyncUri(EventColumns.CONTENT_URI), data).getLastPathSegment());
		} else {
			return list.get(0).getAsLong(EventColumns.ID);
		}
	}

	private long getOrCreateTagCalendar(boolean createIfNeeded) {

		final QueryBuilder query = new QueryBuilder(AndroidCalendar.CONTENT_URI);
		query.whereClause(AndroidCalendar.NAME, "iCalImportExportTagHolderCalendarDontUseDontDelete");
		query.selectColumns(new String[]{AndroidCalendar.ID});
		// The holder calendar is identified only by its fixed name, so only the first matching row
		// is used.
		ContentValues data = CursorTool.queryFirstRow(provider, query.build2());

		if (data == null) {
			if (!createIfNeeded) {
				return 0;
			}
			final AndroidCalendar.AndroidCalendarBuilder builder = new AndroidCalendar.AndroidCalendarBuilder();
			builder.setAccountName("iCalImportExport");
			builder.setDisplayName("iCal Import/Export Tag holder calendar");
			builder.setName("iCalImportExportTagHolderCalendarDontUseDontDelete");
			builder.setColor(Color.GRAY);
			// The calendar is created hidden and unsynced.
			builder.setVisible(false);
			builder.setSynced(false);
			return Long.parseLong(builder.create(this.provider).getLastPathSegment());
		} else {
			return data.getAsLong(AndroidCalendar.ID);
		}

	}

	/**
	 * Adds the icalimportexport query parameter with the local account type; used when inserting
	 * the holder event.
	 */
	private Uri toSyncUri(Uri uri) {
		return UriTools.withQueryParams(uri, "icalimportexport", AndroidCalendar.ACCOUNT_TYPE_LOCAL);
	}

}
