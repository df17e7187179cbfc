/*
 * Collects the dirty events of one calendar and widens them to whole recurring series. loadEvents
 * queries the dirty rows. resolveParents swaps each child for its parent series, loading the
 * parent when needed, and folds cancelled children into the parent's EXDATE. loadChildIds then
 * attaches child ids to every top-level record. resolveParents updates and deletes rows through
 * the provider, so loading changes the stored events.
 */
package tk.beldavio.ical.sync.recurrence;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.ical.tools.UriTools;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.ical.tools.query.QueryBuilder;

public class RecurrenceResolver {
    /**
     * The IS NULL branch is needed because a != comparison with a NULL status is not true in SQL,
     * which would drop rows that have no status.
     */
    public static final String NOT_RECURRING_CLAUSE = "(" + EventColumns.STATUS + " != " + EventColumns.STATUS_CANCELED + " OR " + EventColumns.STATUS + " IS NULL)";
    private static final Logger LOGGER = LoggerFactory.getLogger(RecurrenceResolver.class);


    public static List<EventRecord> loadEvents(BaseProvider provider, AndroidCalendar calendar) {
        QueryBuilder qb = new QueryBuilder();
        qb.setUri(EventColumns.CONTENT_URI);
        // Only rows of this calendar that are flagged dirty are loaded.
        qb.where(EventColumns.CALENDAR_ID, calendar.getId());
        qb.and(EventColumns.DIRTY, 1);

        // get all modified events.
        List<EventRecord> modifiedEvents = queryEvents(qb, provider);

        // resolve the parents
        List<EventRecord> records = resolveParents(provider, modifiedEvents, calendar);

        // and resolve the children of the events without a parent.
        loadChildIds(provider, records);

        // The guard avoids building the argument array when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            for (EventRecord record : records) {
                LOGGER.debug("Event: {}, deleted: {}, parent: {}, children: {}",
                        new Object[]{record.getEventId(), record.isDeleted(), record.getParentId(), record.getChildIds()});
            }
        }

        return records;
    }

    /**
     * Returns dirty top-level events, the parents that replace dirty children, and children whose
     * parent is missing (marked deleted unless self-recurring). Children whose parent is already
     * in the result are left out.
     */
    private static List<EventRecord> resolveParents(BaseProvider provider,
                                                    List<EventRecord> modifiedEvents, AndroidCalendar calendar) {
        // Ids of all dirty events and of parents already loaded. A child whose parent is among
        // them is not replaced, so that parent is not added a second time.
        Set<Long> parentsToUpdate = new HashSet<>();
        Map<Long, EventRecord> eventCache = new HashMap<>();
        for (EventRecord record : modifiedEvents) {
            parentsToUpdate.add(record.getEventId());
            eventCache.put(record.getEventId(), record);
        }
        List<EventRecord> records = new LinkedList<>();
        for (EventRecord record : modifiedEvents) {
            if (!record.hasParent()) {
                records.add(record);
                continue;
            }

            // For example, if dirty rows 5 (a series) and 7 (a child of 5) come in, 7 is skipped
            // here and 5 is kept from its own iteration. If 7 is cancelled, it is first written
            // into the EXDATE of 5 and deleted.
            if (parentsToUpdate.contains(record.getParentId())) {
                LOGGER.debug("Parent already in modification list, wont add parent.");

                //Adjust exdate in parent:
                if (record.isRecurring()) {
                    EventRecord parent = eventCache.get(record.getParentId());
                    adjustParentExdate(provider, parent, record);
                }

                continue;
            }

            EventRecord parentRecord = findParent(record.getParentId(), provider, calendar);
            if (parentRecord == null) {
                // originalId holds the child's original instance time and referenceId its DTSTART,
                // so equal values mean the child starts at the very instance it replaces. Such a
                // child is kept as is, and any other orphan is marked deleted.
                if (record.getOriginalId() == record.getReferenceId()) {
                    LOGGER.warn("Self recurring event, won't delete");
                } else {
                    LOGGER.error("Parent not found, will delete child.");
                    record.setDeleted(true);
                }
                records.add(record);
                continue;
            }

            LOGGER.debug("Replaced child: {}, by parent: {}", record.getEventId(), parentRecord.getEventId());
            records.add(parentRecord);
            // Recorded so that later children of the same parent are skipped instead of adding the
            // parent again.
            parentsToUpdate.add(record.getParentId());
            eventCache.put(record.getParentId(), parentRecord);

            if (record.isRecurring()) {
                adjustParentExdate(provider, parentRecord, record);
            }
        }

        return records;
    }

    /**
     * Reads the parent's EXDATE, adds the child's original instance time formatted as UTC, writes
     * the result back, then deletes the child row. For example, EXDATE "A" with child time "B"
     * becomes "A,B". A failed update or delete is logged, not thrown.
     */
    private static void adjustParentExdate(BaseProvider provider, EventRecord parentRecord, EventRecord record) {
        LOGGER.debug("Adjusting parent.");
        Cursor c = null;
        String exdate = null;
        try {
            c = provider.query(UriTools.appendId(EventColumns.CONTENT_URI, parentRecord.getEventId()),
                    new String[]{EventColumns.EXDATE}, null, null, null);

            if (c.moveToNext()) {
                exdate = c.getString(0);
            }
        } finally {
            IoUtils.closeQuietly(c);
        }

        String recurrenceTime = EventTools.formatUtcTimestamp(record.getOriginalId());
        // contains is a substring test on the whole comma-separated list, so a time already
        // present is not added twice.
        if (TextUtils.isEmpty(exdate)) {
            exdate = recurrenceTime;
        } else if (!exdate.contains(recurrenceTime)) {
            exdate += "," + recurrenceTime;
        }

        ContentValues cv = new ContentValues();
        cv.put(EventColumns.EXDATE, exdate);

        int update = provider.update(UriTools.appendId(EventColumns.CONTENT_URI, parentRecord.getEventId()),
                cv, null, null);
        if (update <= 0) {
            LOGGER.error("Updating exdate of event: {} failed. Exdate: {}", parentRecord.getEventId(), exdate);
        }

        int deleted = provider.delete(UriTools.appendId(EventColumns.CONTENT_URI, record.getEventId()), null, null);
        if (deleted <= 0) {
            LOGGER.error("Removing cancelled child failed. -> {}", record.getEventId());
        }
    }

    /**
     * Returns the first row at the parent's id URI, or null when no row exists.
     */
    private static EventRecord findParent(long parentId, BaseProvider provider, AndroidCalendar calendar) {
        QueryBuilder qb = new QueryBuilder();
        qb.setUri(UriTools.appendId(EventColumns.CONTENT_URI, parentId));
        List<EventRecord> results = queryEvents(qb, provider);

        if (results == null || results.size() == 0) {
            return null;
        }

        return results.get(0);
    }

    /**
     * The constructor call below reads the projection by index: 0 id, 1 uid from SYNC_DATA2, 2
     * recurrence id from SYNC_DATA1, 3 deleted flag, 4 original instance time, 5 original event id
     * as parent, 6 status as type, 7 DTSTART as reference.
     */
    private static List<EventRecord> queryEvents(QueryBuilder qb, BaseProvider provider) {
        Cursor c = null;
        List<EventRecord> records;
        try {
            qb.setProjection(EventColumns.ID, EventColumns.SYNC_DATA2,
                    EventColumns.SYNC_DATA1, EventColumns.DELETED, EventColumns.ORIGINAL_INSTANCE_TIME,
                    EventColumns.ORIGINAL_EVENT, EventColumns.STATUS, EventColumns.DTSTART);
            // Deleted rows come first in the result.
            qb.setSortOrder(EventColumns.DELETED + " desc");

            c = qb.build2().query(provider);
            // A null or empty cursor gives an empty list, so callers need no null check.
            if (c == null || c.getCount() == 0) {
                return new LinkedList<>();
            }

            records = new ArrayList<>(c.getCount());

            while (c.moveToNext()) {
                EventRecord record = new EventRecord(c.getLong(0), c.getInt(3) == 1,
                        c.getString(1), c.getString(2), c.getLong(4),
                        c.getLong(5), c.getInt(6), c.getLong(7));
                records.add(record);
            }
        } finally {
            IoUtils.closeQuietly(c);
        }
        return records;
    }

    /**
     * Only records without a parent get children. For a deleted record, all non-cancelled children
     * are listed whether deleted or not. For a live record, children already marked deleted are
     * left out. The event id is bound as a selection argument.
     */
    private static void loadChildIds(BaseProvider provider, List<EventRecord> records) {
        Cursor c;
        for (EventRecord record : records) {
            if (record.hasParent()) {
                continue;
            }

            c = null;
            try {
                String[] projection = new String[]{EventColumns.ID};
                String selection;
                if (record.isDeleted()) {
                    selection = EventColumns.ORIGINAL_EVENT + " = ? AND " + NOT_RECURRING_CLAUSE;
                } else {
                    selection = EventColumns.ORIGINAL_EVENT + " = ? AND " + EventColumns.DELETED + " = 0 AND " + NOT_RECURRING_CLAUSE;
                }
                String[] selectionArgs = new String[]{Long.toString(record.getEventId())};

                c = provider.query(EventColumns.CONTENT_URI, projection, selection, selectionArgs, null);

                if (c != null && c.getCount() != 0) {
                    List<Long> childIds = new LinkedList<>();
                    while (c.moveToNext()) {
                        childIds.add(c.getLong(0));
                    }

                    record.setChildIds(childIds);
                }
            } finally {
                IoUtils.closeQuietly(c);
            }
        }
    }

}
