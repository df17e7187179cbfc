/*
 * Brings tag rows in the extended properties table in line with the event ids of an import, and
 * deletes events that carry the configured tag but were not imported. create picks
 * CorrectTagHandler when the calendar supports event tags and TagImportHandler otherwise;
 * subclasses supply that flag, the logger and the tag holder id. updateTags reads every row named
 * by the calendar tag, sorts the rows into groups, then applies tag changes through the account
 * provider before deleting events through the plain provider. A failed batch is logged and the
 * later steps still run.
 */
package tk.beldavio.ical.processor._import.tag;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.ExtendedPropertyHelper;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.provider.AccountProvider;
import tk.beldavio.ical.tools.provider.BaseProvider;

/**
 * A {@link ImportHandler} keeps the tag extended properties of a calendar in
 * line with the imported events and removes events whose tag is no longer
 * valid.
 */
public abstract class ImportHandler
{
	protected BaseProvider			provider;
	protected BaseProvider			accountProvider;
	protected AndroidCalendar		calendar;
	protected String				calendarTag;
	protected ImportConfiguration	configuration;

	/**
	 * accountProvider is the given provider when it is already an AccountProvider, otherwise a
	 * wrapper for the calendar, or for a fixed account of the backup type when calendar is null;
	 * calendarTag stays null without a calendar.
	 */
	protected ImportHandler(ImportConfiguration configuration, AndroidCalendar calendar, BaseProvider provider)
	{
		this.configuration = configuration;
		this.calendar = calendar;
		this.provider = provider;
		if (!(provider instanceof AccountProvider))
		{
			if (calendar == null)
			{
				this.accountProvider = new AccountProvider(provider, "icalimportexport",
						AndroidCalendar.BACKUP_ACCOUNT_TYPE);
			}
			else
			{
				this.accountProvider = new AccountProvider(provider, calendar);
			}
		}
		else
		{
			this.accountProvider = provider;
		}

		if (calendar != null)
		{
			this.calendarTag = ExtendedPropertyHelper.buildTag(calendar);
		}
	}

	/**
	 * calendar must be non-null here, as supportsEventTags is called on it.
	 */
	public static ImportHandler create(ImportConfiguration configuration, AndroidCalendar calendar,
			BaseProvider provider, Context context)
	{
		if (calendar.supportsEventTags())
		{
			return new CorrectTagHandler(configuration, calendar, provider);
		}
		else
		{
			return new TagImportHandler(configuration, calendar, provider, context);
		}
	}

	/**
	 * Does nothing without a configured tag; duplicate ids in importedEventIds collapse into a set
	 * before they are compared.
	 */
	public void updateTags(CountingProcessListener downloadListener, List<Long> importedEventIds)
	{
		if (configuration == null || configuration.getTag() == null)
		{
			return;
		}

		final boolean supportsEventTags = supportsEventTags();
		applyTagChanges(supportsEventTags, downloadListener, importedEventIds);

	}

	private void applyTagChanges(boolean supportEventTags, CountingProcessListener downloadListener,
			List<Long> importedEventIds)
	{

		// One tag row: the event it belongs to, the row id used for update or delete, and the tag
		// part of the stored value.
		class TagRecord
		{
			private long	eventId;
			private long	rowId;
			private String	tag;

			public TagRecord(long eventId, long rowId, String tag)
			{
				this.eventId = eventId;
				this.rowId = rowId;
				this.tag = tag;
			}

			@Override
			public String toString()
			{
				return "DH{" + eventId + ", " + rowId + ", '" + tag + "'}";
			}
		}

		List<TagRecord> allTags = new ArrayList<TagRecord>();
		Cursor c = null;
		try
		{
			QueryBuilder query = new QueryBuilder();
			query.setUri(ExtendedPropertyHelper.contentUri);
			query.setProjection(ExtendedPropertyHelper.EVENT_ID, ExtendedPropertyHelper._ID,
					ExtendedPropertyHelper.VALUE);
			query.where(ExtendedPropertyHelper.NAME, calendarTag);

			c = query.build2().query(provider);
			while (c.moveToNext())
			{
				// The value holds a key split into the tag and, in its second part, the event id;
				// without event tag support the event id comes from that part rather than from the
				// row's event column.
				String[] split = ExtendedPropertyHelper.splitKey(c.getString(2));
				String tag = split[0];
				long eventId = supportEventTags ? c.getLong(0) : Long.parseLong(split[1]);

				allTags.add(new TagRecord(eventId, c.getLong(1), tag));
			}
		}
		finally
		{
			IoUtils.closeQuietly(c);
		}
		getLogger().debug("[NEW] All existing tags: {}", allTags);

		// eventIdsWithoutTag starts as all imported ids and loses each id that has a row of any
		// tag, leaving the ones that need a fresh row.
		Set<Long> eventIdsToTag = new HashSet<Long>(importedEventIds);
		Set<Long> eventIdsWithoutTag = new HashSet<Long>(eventIdsToTag);
		List<TagRecord> foreignTags = new ArrayList<TagRecord>();
		List<TagRecord> oldTags = new ArrayList<TagRecord>();
		List<TagRecord> validTags = new ArrayList<TagRecord>();
		Map<Long, TagRecord> orphans = new HashMap<Long, TagRecord>();
		Set<Long> oldTagsSet = new HashSet<Long>();
		Set<Long> validTagsSet = new HashSet<Long>();

		// Example with configured tag A and imported ids {5, 7}: rows (5,A) are valid, (9,A) old,
		// (7,B) foreign and (8,B) an orphan; eventIdsWithoutTag ends empty, the row for 7 is
		// rewritten to A and event 9 is deleted.
		for (TagRecord allTag : allTags)
		{
			if (TextUtils.equals(allTag.tag, configuration.getTag()))
			{
				if (!eventIdsToTag.contains(allTag.eventId))
				{
					oldTags.add(allTag);
					oldTagsSet.add(allTag.eventId);
				}
				else
				{
					validTags.add(allTag);
					validTagsSet.add(allTag.eventId);
					eventIdsWithoutTag.remove(allTag.eventId);
				}
			}
			else
			{
				if (eventIdsToTag.contains(allTag.eventId))
				{
					foreignTags.add(allTag);
					eventIdsWithoutTag.remove(allTag.eventId);
				}
				else
				{
					// Orphans are keyed by event id, so of several such rows for one event only
					// the last one read is kept.
					orphans.put(allTag.eventId, allTag);
				}
			}
		}

		List<TagRecord> duplicateTags = new ArrayList<TagRecord>();
		List<TagRecord> changeableTags = new ArrayList<TagRecord>();

		// A foreign row is deleted when the same event also has a row with the configured tag, as
		// keeping it would leave two tag rows for one event; otherwise it is rewritten in place.
		for (TagRecord foreignTag : foreignTags)
		{
			if (oldTagsSet.contains(foreignTag.eventId))
			{
				duplicateTags.add(foreignTag);
			}
			else if (validTagsSet.contains(foreignTag.eventId))
			{
				duplicateTags.add(foreignTag);
			}
			else
			{
				changeableTags.add(foreignTag);
			}
		}

		ArrayList<ContentProviderOperation> addOperations = new ArrayList<ContentProviderOperation>();

		for (TagRecord duplicateTag : duplicateTags)
		{
			addOperations.add(new QueryBuilder(ExtendedPropertyHelper.contentUri, duplicateTag.rowId).build2()
					.deleteOperation(accountProvider));
		}

		for (TagRecord changeableTag : changeableTags)
		{
			QueryBuilder builder = new QueryBuilder(ExtendedPropertyHelper.contentUri, changeableTag.rowId);
			builder.putString(ExtendedPropertyHelper.VALUE,
					ExtendedPropertyHelper.buildKey(configuration.getTag(), changeableTag.eventId));
			addOperations.add(builder.build2().updateOperation(accountProvider));
		}

		// New rows point at getTagHolderId of the event, while the value keeps the real event id.
		for (Long validEventId : eventIdsWithoutTag)
		{
			QueryBuilder insertTagQueryBuilder = new QueryBuilder(ExtendedPropertyHelper.contentUri);
			insertTagQueryBuilder.putLong(ExtendedPropertyHelper.EVENT_ID, getTagHolderId(validEventId));
			insertTagQueryBuilder.putString(ExtendedPropertyHelper.NAME, calendarTag);
			insertTagQueryBuilder.putString(ExtendedPropertyHelper.VALUE,
					ExtendedPropertyHelper.buildKey(configuration.getTag(), validEventId));
			addOperations.add(insertTagQueryBuilder.build2().insertOperation(accountProvider));
		}

		// Old tag rows are deleted here only without event tag support; otherwise they are left in
		// place.
		if (!supportEventTags)
		{
			for (TagRecord tag : oldTags)
			{
				QueryBuilder deleteTagQueryBuilder = new QueryBuilder(ExtendedPropertyHelper.contentUri, tag.rowId);
				addOperations.add(deleteTagQueryBuilder.build2().deleteOperation(accountProvider));
			}

		}
		// Tag rows are changed before events are deleted, and each batch runs even if the other
		// fails.
		applyOperations(accountProvider, "Changing tag information failed\u2026", addOperations);

		ArrayList<ContentProviderOperation> eventOperations = new ArrayList<ContentProviderOperation>();
		// Each event with an outdated tag is looked up first so the listener can be told about the
		// deletion; an event that no longer exists is not reported, but its delete is still
		// queued.
		for (TagRecord oldTag : oldTags)
		{
			ContentValues eventValues = CursorTool.queryFirstRow(provider, new QueryBuilder(
					EventColumns.CONTENT_URI, oldTag.eventId).build2());
			if (eventValues != null)
			{
				downloadListener.onEvent(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS, 0L,
						(VEvent) null, eventValues, 1, null);
			}
			QueryBuilder deleteEventQueryBuilder = new QueryBuilder(EventColumns.CONTENT_URI, oldTag.eventId);
			eventOperations.add(deleteEventQueryBuilder.build2().deleteOperation(provider));
		}

		applyOperations(provider, "Deleting actual events failed\u2026", eventOperations);

		// Without event tag support, orphan rows whose event still exists in this calendar are
		// kept and the rest are deleted.
		if (!supportEventTags)
		{
			if (orphans.size() > 0)
			{
				Cursor query = null;
				try
				{
					QueryBuilder queryBuilder = new QueryBuilder(EventColumns.CONTENT_URI);
					queryBuilder.selectColumns(new String[] { EventColumns.ID });
					queryBuilder.whereClause(EventColumns.CALENDAR_ID, calendar.getId());
					query = queryBuilder.queryWith(provider);
					// Stops scanning early once every orphan has been matched to an existing
					// event.
					while (query.moveToNext())
					{
						orphans.remove(query.getLong(0));
						if (orphans.size() == 0)
						{
							break;
						}
					}

				}
				catch (Exception e)
				{
					getLogger().error("Failed to query invalid tags\u2026", e);

				}
				finally
				{
					IoUtils.closeQuietly(query);
				}
				if (orphans.size() > 0)
				{
					ArrayList<ContentProviderOperation> orphanOperations = new ArrayList<ContentProviderOperation>();
					for (TagRecord tagRecords : orphans.values())
					{
						QueryBuilder deleteTagQueryBuilder = new QueryBuilder(ExtendedPropertyHelper.contentUri,
								tagRecords.rowId);
						orphanOperations.add(deleteTagQueryBuilder.build2().deleteOperation(accountProvider));
					}

					applyOperations(accountProvider, "Deleting tag orphans failed\u2026", orphanOperations);
					getLogger().info("Found {} orphans\u2026", orphanOperations.size());
				}
			}
		}
	}

	/**
	 * Empty or null lists skip the call; a failed batch is logged under errorMessage and not
	 * rethrown.
	 */
	private void applyOperations(BaseProvider provider2, String errorMessage,
			ArrayList<ContentProviderOperation> operations)
	{
		if (operations != null && operations.size() != 0)
		{
			try
			{
				provider2.applyBatch(AndroidCalendar.AUTHORITY, operations);
			}
			catch (Exception e)
			{
				getLogger().error(errorMessage, e);
			}
		}
	}

	public abstract void removeTagHolderEvents();

	public abstract void deleteTags(long eventId);

	public abstract void addTagOperations(long id, List<ContentProviderOperation> extendedPropertiesToCreate);

	/**
	 * By default the tag holder is the event itself; subclasses can override this to store tag
	 * rows on another event.
	 */
	protected long getTagHolderId(long eventId)
	{
		return eventId;
	}

	protected abstract boolean supportsEventTags();

	protected abstract org.slf4j.Logger getLogger();
}
