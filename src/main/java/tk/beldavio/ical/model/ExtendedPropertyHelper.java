/*
 * Picks, once at class load, the column names and content URI of the Android calendar
 * extended-properties table for the running SDK level, and reads keys stored there per calendar.
 * Keys are written as a tag, the >:< separator and an id, where the tag comes from the calendar
 * id. queryCalendarKeys selects rows whose NAME equals a calendar's tag and returns the distinct
 * first part of each VALUE.
 */
package tk.beldavio.ical.model;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.CalendarContract.ExtendedProperties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.ical.tools.query.QueryBuilder;

public class ExtendedPropertyHelper {
    static {
        /*
        ExtendedProperties.{ _ID,  NAME, VALUE, CALENDAR_ID, EVENT_ID }
        */
        if (isOldSdk()) {
            // Below Ice Cream Sandwich the CalendarContract constants cannot be used, so literal
            // column names are set.
            _ID = "_id";
            CALENDAR_ID = "calendar_id";
            EVENT_ID = "event_id";
            NAME = "name";
            VALUE = "value";
        }
        else {
            _ID = BaseColumns._ID;
            CALENDAR_ID = ExtendedProperties.CALENDAR_ID;
            EVENT_ID = ExtendedProperties.EVENT_ID;
            NAME = ExtendedProperties.NAME;
            VALUE = ExtendedProperties.VALUE;
        }
    }

    public static Uri contentUri = null;

    private static boolean isOldSdk() {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * These fields have no initializers, so the values set by the earlier static block stay in
     * place; an added "= null" here would run after that block and erase them.
     */
    public static String _ID;
    public static String EVENT_ID;
    public static String CALENDAR_ID;
    public static String NAME;
    public static String VALUE;

    static {
        // Below Froyo the legacy calendar authority is used, from Froyo up to before Ice Cream
        // Sandwich the com.android.calendar authority, and from then on the CalendarContract
        // constant.
        if (Build.VERSION_CODES.FROYO > android.os.Build.VERSION.SDK_INT) {
            contentUri = Uri.parse("content://calendar/extendedproperties");
        }
        else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            contentUri = Uri.parse("content://com.android.calendar/extendedproperties");
        }
        else {
            contentUri = ExtendedProperties.CONTENT_URI;
        }
    }

    public static String buildTag(AndroidCalendar calendar) {
        return "icalimportexport_tag" + calendar.getId();
    }

    /**
     * splitKey reverses this format; a tag that itself contains >:< splits into more than two
     * parts.
     */
    public static String buildKey(String tag, long id) {
        return tag + ">:<" + id;
    }

    public static String[] splitKey(String s) {
        return s.split(">:<");
    }

    /**
     * Results pass through a HashSet, so duplicates collapse and the returned order is
     * unspecified; no matching rows give an empty list. The cursor is closed in finally even when
     * the query throws.
     */
    public static List<String> queryCalendarKeys(BaseProvider client, AndroidCalendar calendar) {
        Set<String> result = new HashSet<String>();
        Cursor query = null;

        try {
            QueryBuilder queryBuilder = new QueryBuilder();
            queryBuilder.setUri(contentUri);
            queryBuilder.setProjection(VALUE);
            queryBuilder.where(NAME, buildTag(calendar));

            query = queryBuilder.build2().query(client);

            while (query.moveToNext()) {
                result.add(splitKey(query.getString(0))[0]);
            }
        }
        finally {
            IoUtils.close(query);
        }

        return new ArrayList<String>(result);
    }
}
