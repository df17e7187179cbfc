package tk.beldavio.ical.tools;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Created;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.DtStamp;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.util.TimeZones;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.ExtendedPropertyHelper;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.provider.BaseProvider;

public class EventTools {

    /**
     * The logger tag string differs from this class name. Keep it when filtering existing logs.
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.tools.VEventTools");

    /**
     * Removes events by eventId.
     *
     * @return Number of events deleted.
     */
    public static Integer deleteEventById(long id, BaseProvider resolver) {
        final Uri eventUri = UriTools.appendId(EventColumns.CONTENT_URI, id);

        int deleted = resolver.delete(
                eventUri, null, null);

        logger.trace("Deleted event[{}], events removed: {}", new Object[]{id, deleted});

        return deleted;
    }

    /**
     * Turns the duration to millis.
     *
     * @param duration Duration to calculate the millis for.
     * @return Milliseconds the duration will produce.
     */
    public static long durationToMillis(Dur duration) {

        // The sign is applied once to the whole sum, because the individual fields are not
        // negative.
        int multiplier = duration.isNegative() ? -1 : +1;

        // Example: P1DT2H gives 1000 * (86400 + 7200) = 93,600,000 ms.
        return multiplier
                * 1000
                * (86400L * 7L * duration.getWeeks()
                + 86400L * duration.getDays() + 3600L * duration.getHours()
                + 60L * duration.getMinutes() + duration.getSeconds());
    }


    /**
     * Turns a duration to seconds, ignoring weeks and sign.
     *
     * @param duration Duration to calculate the seconds from.
     * @return Seconds represented by it
     */
    public static long durationToSeconds(Dur duration) {
        long sec = duration.getSeconds();
        sec += duration.getMinutes() * 60L;
        sec += duration.getHours() * 3600L;
        sec += duration.getDays() * 3600L * 24L;

        return sec;
    }

    /**
     * Get _ID from given cursor.
     *
     * @param cursor Cursor to get id from.
     * @return Id value.
     */
    public static long getIdFromCursor(Cursor cursor) {
        CursorTool tool = new CursorTool(cursor);

        return tool.getLong(EventColumns.ID);
    }

    /**
     * Integer division truncates toward zero. For example, -90 s becomes -1 minute, not -2.
     */
    public static long durationToMinutes(Dur duration) {
        return durationToMillis(duration) / 60000;
    }

    /**
     * Relies on the property's string form. For example, "DTSTART;VALUE=DATE:20200101" contains
     * "DATE:".
     */
    public static boolean isDateValue(DateProperty property) {
        String val = property.toString();
        // matches a VALUE=DATE parameter
        return val.contains("DATE;") || val.contains("DATE:");
    }

    /**
     * Returns the millis of the property's date.
     */
    public static long getPropertyMillis(DateProperty dateProperty) {
        return dateProperty.getDate().getTime();

    }

    /**
     * Creates a formatter fixed to UTC for each caller, as a SimpleDateFormat must not be shared
     * between threads.
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat getDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        dateFormat.setTimeZone(TimeZones.getUtcTimeZone());
        return dateFormat;
    }

    public static List<Long> findEventIds(BaseProvider resolver, ContentValues values, long accountId, String uid, boolean combined) {
        return findMatchingEventIds(resolver, values, -1, accountId, uid, combined);
    }

    /**
     * DTSTAMP and CREATED are left out so that copies of an event differing only in those stamps
     * hash equal. Returns 0 for a null event or null property list.
     */
    public static int eventHashCode(VEvent event) {
        if (event != null) {
            PropertyList properties = event.getProperties();

            if (properties != null) {

                org.apache.commons.lang.builder.HashCodeBuilder builder = new org.apache.commons.lang.builder.HashCodeBuilder();
                for (Object property : properties) {
                    if (property != null && !(property instanceof DtStamp) && !(property instanceof Created)) {
                        try {
                            // Properties that throw while being added are skipped rather than
                            // failing the whole hash.
                            builder.append(property);
                        } catch (Exception e) {
                            // ignore properties that fail to be hashed
                        }
                    }
                }

                return builder.toHashCode();

            }
        }
        return 0;
    }

    public static long dateTimeMillis(DateTime dateTime) {
        return dateTime.getTime();
    }

    /**
     * A filterCalendarId of -1 disables the filter. foundEvent[1] is the second projection column.
     * Never returns null, only an empty list.
     */
    public static List<Long> findMatchingEventIds(BaseProvider resolver, ContentValues values, long filterCalendarId, long accountId, String uid, boolean tryUidCombined) {
        List<Long> toReturn = new ArrayList<Long>();
        List<long[]> foundEvents = findExistingEvents(resolver, values, accountId, uid, tryUidCombined);
        if (foundEvents == null || foundEvents.size() == 0)
            return toReturn;

        for (long[] foundEvent : foundEvents) {
            if (filterCalendarId == -1 || foundEvent[1] == filterCalendarId) {
                toReturn.add(foundEvent[0]);
            }
        }

        return toReturn;
    }

    /**
     * Queries all events where uid is present as extendedProperties.value and corresponding event
     * belongs to the same accountId.
     *
     * @param resolver  ContentProvider to query.
     * @param accountId AccountId for events.
     * @param uid       Uid to query for.
     * @return List of long arrays holding the first two projection columns, arr[0] = ID.
     */
    public static List<long[]> queryEventsByFallbackUid(BaseProvider resolver, long accountId,
                                                        String uid) {
        // Two steps: first the extended-property rows holding this uid give event ids, then each
        // id is kept only if its calendar id equals accountId and it is not deleted.
        if (uid == null) {
            return null;
        }

        Cursor cursor = null;
        List<Long> foundIds = null;
        try {
            QueryBuilder builder = new QueryBuilder();
            builder.setUri(ExtendedPropertyHelper.contentUri);
            builder.setProjection(ExtendedPropertyHelper.EVENT_ID);
            builder.where(ExtendedPropertyHelper.NAME,
                    EventColumns.ICAL_UID);
            builder.and(ExtendedPropertyHelper.VALUE, (Object) uid);
            cursor = builder.build2().query(resolver);

            logger.debug("Found events: {}", cursor.getCount());
            if (cursor != null && cursor.getCount() > 0) {
                foundIds = new ArrayList<Long>();

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);

                    foundIds.add(id);
                }

            } else {
                // Null, not an empty list, means no extended property matched. The same applies
                // when the first query throws.
                return null;
            }
        } catch (Exception ignored) {
            logger.error("Querying event with fallback uid failed.",
                    ignored);
        } finally {

            IoUtils.close(cursor);
        }

        if (foundIds == null) {
            return null;
        }

        List<long[]> toReturn = new ArrayList<long[]>();
        for (Long foundId : foundIds) {
            cursor = null;
            // A failing lookup for one id is logged and that id is skipped. The remaining ids are
            // still checked.
            try {

                String query =
                        EventColumns.ID
                                + " = ? AND " + EventColumns.CALENDAR_ID + " = ? AND " + EventColumns.DELETED + " = 0";

                String[] params = new String[]{Long.toString(foundId), Long.toString(accountId)};

                cursor = resolver.query(
                        EventColumns.CONTENT_URI, EventColumns.PROJECTION,
                        query, params, null);
                if (cursor != null && cursor.getCount() <= 0) {
                    continue;
                }
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    long accId = cursor.getLong(1);

                    toReturn.add(new long[]{id, accId});
                }

            } catch (Exception ignored) {
                logger.error("Querying event with uid failed.",
                        ignored);
            } finally {

                IoUtils.close(cursor);
            }
        }

        return toReturn;
    }

    /**
     * The trailing "Z" marks the UTC time the formatter uses. For example, 0 gives
     * "19700101T000000Z".
     */
    public static String formatUtcTimestamp(long dateInMillis) {
        String res = getDateFormat().format(new Date(dateInMillis)) + "Z";
        return res;
    }


    /**
     * Queries events by either uid column or extended property (if column does not exist).
     * If uid is not found and tryUidCombined is set to true, the other event values will be
     * matched instead.
     *
     * @param resolver       ContentProvider.
     * @param eventValues    Event values used for the combined matching.
     * @param accountId      AccountId.
     * @param uid            Uid to query.
     * @param tryUidCombined Whether to fall back to matching by event values.
     * @return List of long arrays holding the first two projection columns, arr[0] = ID.
     */
    @SuppressLint("NewApi")
    public static List<long[]> findExistingEvents(BaseProvider resolver, ContentValues eventValues, long accountId,
                                                  String uid, boolean tryUidCombined) {
        List<long[]> resultList = null;

        // Events are looked up through extended properties when the provider has no UID_2445
        // column.
        if (EventColumns.UID_2445 == null) {
            // uid column does not exist
            resultList = EventTools.queryEventsByFallbackUid(resolver,
                    accountId, uid);
        } else {
            // query the uid column
            resultList = EventTools.queryEventsByUid(resolver, accountId, uid);
        }

        // Combined-value matching runs only when the uid search found nothing and tryUidCombined
        // is true. The result may be null.
        if (resultList != null && resultList.size() != 0 || !tryUidCombined) {
            logger.debug("[{}] Found existing events by uid.", uid);
        } else {
            // try to find match based on DTSTART, DTEND, TITLE
            resultList = EventTools.queryEventsByCombinedValues(resolver, eventValues);
            if (resultList != null && resultList.size() > 0) {

                logger.debug("[{}] Found existing events by combined values.", uid);

            }
        }

        if (resultList == null || resultList.size() == 0) {
            logger.debug("[{}] Event not found.", uid);
        }

        return resultList;
    }


    /**
     * Queries all events whose uid column equals uid and which belong to the same accountId.
     * <p>
     * You should always make sure, that UID_2445 is not null, before using this method, otherwise
     * it will always return null!
     *
     * @param resolver  ContentProvider to query.
     * @param accountId AccountId for events.
     * @param uid       Uid to query for.
     * @return List of long arrays holding the first two projection columns, arr[0] = ID.
     */
    public static List<long[]> queryEventsByUid(BaseProvider resolver, long accountId, String uid) {
        // Returns null when the column is missing, uid is null, no row matches, or the query
        // throws.
        if (EventColumns.UID_2445 == null || uid == null) {
            return null;
        }

        Cursor cursor = null;
        try {
            // accountId is compared against the calendar id column, and deleted rows are excluded.
            String query =
                    EventColumns.UID_2445
                            + " = ? AND " + EventColumns.CALENDAR_ID + " = ? AND " + EventColumns.DELETED + " = 0";
            String[] params = new String[]{uid, Long.toString(accountId)};

            cursor = resolver.query(
                    EventColumns.CONTENT_URI, EventColumns.PROJECTION,
                    query, params, null);

            if (cursor != null && cursor.getCount() > 0) {
                List<long[]> toReturn = new ArrayList<long[]>(cursor.getCount());

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    long accId = cursor.getLong(1);

                    toReturn.add(new long[]{id, accId});
                }

                return toReturn;
            } else {
                return null;
            }
        } catch (Exception ignored) {
            logger.error("Querying event with uid failed.", ignored);
        } finally {

            IoUtils.close(cursor);
        }
        return null;
    }

    /**
     * Compares rule parts regardless of order. Each part of _rrule1 must appear in _rrule2. A
     * repeated part in _rrule1 makes the result false.
     */
    public static boolean isSameRecurrenceRule(String _rrule1, String _rrule2) {
        Set<String> params = new HashSet<String>();

        Collections.addAll(params, _rrule2.split(";"));

        for (String split : _rrule1.split(";")) {
            if (!params.remove(split)) {
                return false;
            }
        }

        if (params.size() == 0) {
            return true;
        }

        // The only extra part _rrule2 may carry is WKST=MO. For example, "FREQ=WEEKLY;BYDAY=MO"
        // matches "BYDAY=MO;WKST=MO;FREQ=WEEKLY". The check is not symmetric.
        if (params.size() == 1 && TextUtils.equals(params.iterator().next(), "WKST=MO")) {
            return true;
        }

        return false;
    }

    /**
     * An empty uid value is treated like a missing uid.
     */
    public static String getEventUid(VEvent event) {
        if (event == null || event.getUid() == null) {
            return null;
        }

        Uid uid = event.getUid();

        if (TextUtils.isEmpty(uid.getValue())) {
            return null;
        } else {
            return uid.getValue();
        }
    }

    /**
     * Calendar id and deleted = 0 are always matched. DTSTART, DTEND and TITLE are added only when
     * they are non-empty.
     */
    @SuppressLint("NewApi")
    private static List<long[]> queryEventsByCombinedValues(BaseProvider resolver, ContentValues eventValues) {
        QueryBuilder builder = new QueryBuilder(
                EventColumns.CONTENT_URI);

        builder.whereClause(EventColumns.CALENDAR_ID,
                eventValues.getAsString(EventColumns.CALENDAR_ID));

        String startDate = eventValues.getAsString(EventColumns.DTSTART);

        if (!TextUtils.isEmpty(startDate)) {
            builder.and(EventColumns.DTSTART, (Object) startDate);
        }

        String endDate = eventValues.getAsString(EventColumns.DTEND);

        if (!TextUtils.isEmpty(endDate)) {
            builder.and(EventColumns.DTEND, (Object) endDate);
        }

        String title = eventValues.getAsString(EventColumns.TITLE);

        if (!TextUtils.isEmpty(title)) {
            builder.and(EventColumns.TITLE, (Object) title);
        }

        // Description is used as an identifying value only when there is no title.
        if (TextUtils.isEmpty(title)) {
            String description = eventValues.getAsString(EventColumns.DESCRIPTION);
            if (!TextUtils.isEmpty(description)) {
                builder.and(EventColumns.DESCRIPTION, (Object) description);
            }
        }

        // Duration is matched only when there is no end date. It may be stored either as given or
        // in seconds form, so both are accepted. For example, "PT1H" also matches "P3600S".
        if (TextUtils.isEmpty(endDate)) {
            String duration = eventValues.getAsString(EventColumns.DURATION);

            if (!TextUtils.isEmpty(duration)) {

                builder.andOpenBracket(EventColumns.DURATION, duration);

                builder.or(EventColumns.DURATION, "P"
                        + durationToSeconds(new Dur(duration)) + "S");

                builder.closeBracket();
            }
        }

        builder.and(EventColumns.DELETED, 0);

        Cursor cursor = null;

        try {
            builder.setProjection(
                    EventColumns.PROJECTION);

            cursor = builder.queryWith(resolver);

            if (cursor != null && cursor.getCount() > 0) {
                List<long[]> toReturn = new ArrayList<long[]>(cursor.getCount());

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    long accountId = cursor.getLong(1);

                    toReturn.add(new long[]{id, accountId});
                }

                return toReturn;
            }

        } catch (Exception ignored) {
            logger.error("Querying event with combination failed.",
                    ignored);
        } finally {

            IoUtils.close(cursor);
        }

        return null;
    }

    /**
     * Equal when the total seconds match, so "PT1H" and "PT60M" count as the same. Weeks and sign
     * are not counted.
     */
    public static boolean isSameDuration(String _dur1, String _dur2) {
        return durationToSeconds(new Dur(_dur1)) == durationToSeconds(new Dur(_dur2));
    }
}
