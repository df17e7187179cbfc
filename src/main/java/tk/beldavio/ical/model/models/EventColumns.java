/*
 * Maps each event column the app uses to the name and integer codes valid on the running Android
 * level, filling static fields once when the class loads. Below API 14 these are literal strings
 * and numbers. From API 14 most come from CalendarContract.Events, while a few stay literal on
 * both paths. After the names are fixed, the static block builds a two-column projection and picks
 * one of three event content URIs by platform level. Callers read the fields directly, so each one
 * must have a value by the end of the static block.
 */
package tk.beldavio.ical.model.models;

import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

public class EventColumns {

    public static String HAS_EXTENDED_PROPERTIES;

    /**
     * This holds the same literal on both paths, unlike UID_2445, which follows the platform
     * column.
     */
    public static String ICAL_UID;

    /**
     * On API 14 and up this maps to CalendarContract's ORIGINAL_ID column rather than to a column
     * named originalEvent.
     */
    public static String ORIGINAL_EVENT;

    public static String GUESTS_CAN_MODIFY;

    public static String ID;

    public static String HAS_ALARM;

    public static String STATUS;

    /**
     * These are the values stored in the STATUS column. The pre-ICS codes are tentative 0,
     * confirmed 1 and canceled 2, and EventPrinterTable's status printer uses codes 0 to 2 as
     * indexes into its name array.
     */
    public static int STATUS_TENTATIVE;

    public static int STATUS_CONFIRMED;

    public static int STATUS_CANCELED;

    public static String ORIGINAL_INSTANCE_TIME;

    public static String ORIGINAL_ALL_DAY;

    public static String RDATE;

    public static String EXDATE;

    public static String EXRULE;

    public static String RRULE;

    /**
     * This is null below API 14 and also on API 14 to 16. Code that reads it has to check for
     * null, as EventColumnSets does.
     */
    public static String UID_2445;

    public static String DURATION;

    public static String END_TIMEZONE;

    public static String TIMEZONE;

    public static String LOCATION;

    public static String TITLE;

    public static String DESCRIPTION;

    public static String ORGANIZER;

    public static String CALENDAR_ID;

    public static String DELETED;

    public static String DTSTART;

    public static String DTEND;

    public static String ALL_DAY;

    public static String HAS_ATTENDEE_DATA;

    /**
     * On API 14 and up this is CalendarContract's AVAILABILITY column. Opaque maps to busy,
     * transparent to free, and other to tentative.
     */
    public static String TRANSPARENCY;

    public static int TRANSPARENCY_OPAQUE;

    public static int TRANSPARENCY_TRANSPARENT;

    public static int TRANSPARENCY_OTHER;

    /**
     * This is null below API 14, even though the ACCESS_* codes below still get pre-ICS numbers
     * there. A caller must check ACCESS_LEVEL before writing those codes.
     */
    public static String ACCESS_LEVEL;

    public static int ACCESS_DEFAULT;

    public static int ACCESS_PRIVATE;

    public static int ACCESS_PUBLIC;

    public static int ACCESS_CONFIDENTIAL;

    /**
     * This is a literal on both paths and is not taken from CalendarContract.
     */
    public static String DIRTY;

    public static String SYNC_DATA1;

    public static String SYNC_DATA2;

    public static String SYNC_DATA3;

    public static String SYNC_DATA4;

    public static String SYNC_ID;

    public static final String[] PROJECTION;

    public static Uri CONTENT_URI;

    static {
        // Only this branch runs below API 14, so CalendarContract is not used there.
        if (isPreIcs()) {
            HAS_EXTENDED_PROPERTIES = "hasExtendedProperties";

            ICAL_UID = "iCalUid2445";

            ORIGINAL_EVENT = "originalEvent";

            GUESTS_CAN_MODIFY = "guestsCanModify";

            ID = "_id";

            HAS_ALARM = "hasAlarm";

            STATUS = "eventStatus";
            STATUS_TENTATIVE = 0;
            STATUS_CONFIRMED = 1;
            STATUS_CANCELED = 2;

            ORIGINAL_INSTANCE_TIME = "originalInstanceTime";

            ORIGINAL_ALL_DAY = "originalAllDay";

            RDATE = "rdate";
            EXDATE = "exdate";
            EXRULE = "exrule";

            RRULE = "rrule";

            // There is no UID_2445 column at this platform level.
            UID_2445 = null;

            DURATION = "duration";

            END_TIMEZONE = "eventEndTimezone";

            TIMEZONE = "eventTimezone";

            LOCATION = "eventLocation";

            TITLE = "title";

            DESCRIPTION = "description";

            ORGANIZER = "organizer";

            CALENDAR_ID = "calendar_id";

            DELETED = "deleted";

            DTSTART = "dtstart";

            DTEND = "dtend";

            ALL_DAY = "allDay";

            HAS_ATTENDEE_DATA = "hasAttendeeData";

            TRANSPARENCY = "transparency";
            TRANSPARENCY_OPAQUE = 0;
            TRANSPARENCY_TRANSPARENT = 1;
            TRANSPARENCY_OTHER = 2;

            ACCESS_LEVEL = null;
            ACCESS_DEFAULT = 0;
            ACCESS_PRIVATE = 2;
            ACCESS_PUBLIC = 3;
            ACCESS_CONFIDENTIAL = 1;

            DIRTY = "dirty";

            SYNC_DATA1 = "sync_data1";

            SYNC_DATA2 = "sync_data2";

            SYNC_DATA3 = "sync_data3";

            SYNC_DATA4 = "sync_data4";

            SYNC_ID = "_sync_id";
        } else {
            HAS_EXTENDED_PROPERTIES = CalendarContract.Events.HAS_EXTENDED_PROPERTIES;

            ICAL_UID = "iCalUid2445";

            ORIGINAL_EVENT = CalendarContract.Events.ORIGINAL_ID;

            GUESTS_CAN_MODIFY = CalendarContract.Events.GUESTS_CAN_MODIFY;

            ID = CalendarContract.Events._ID;

            HAS_ALARM = CalendarContract.Events.HAS_ALARM;

            STATUS = CalendarContract.Events.STATUS;
            STATUS_TENTATIVE = CalendarContract.Events.STATUS_TENTATIVE;
            STATUS_CONFIRMED = CalendarContract.Events.STATUS_CONFIRMED;
            STATUS_CANCELED = CalendarContract.Events.STATUS_CANCELED;

            ORIGINAL_INSTANCE_TIME = CalendarContract.Events.ORIGINAL_INSTANCE_TIME;

            ORIGINAL_ALL_DAY = CalendarContract.Events.ORIGINAL_ALL_DAY;

            RDATE = CalendarContract.Events.RDATE;
            EXDATE = CalendarContract.Events.EXDATE;
            EXRULE = CalendarContract.Events.EXRULE;

            RRULE = CalendarContract.Events.RRULE;

            // The column exists only from API 17 (JELLY_BEAN_MR1), so API 14 to 16 leave it null.
            UID_2445 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? CalendarContract.Events.UID_2445 : null;

            DURATION = CalendarContract.Events.DURATION;

            END_TIMEZONE = CalendarContract.Events.EVENT_END_TIMEZONE;

            TIMEZONE = CalendarContract.Events.EVENT_TIMEZONE;

            LOCATION = CalendarContract.Events.EVENT_LOCATION;

            TITLE = CalendarContract.Events.TITLE;

            DESCRIPTION = CalendarContract.Events.DESCRIPTION;

            ORGANIZER = CalendarContract.Events.ORGANIZER;

            CALENDAR_ID = CalendarContract.Events.CALENDAR_ID;

            DELETED = CalendarContract.Events.DELETED;

            DTSTART = CalendarContract.Events.DTSTART;

            DTEND = CalendarContract.Events.DTEND;

            ALL_DAY = CalendarContract.Events.ALL_DAY;

            HAS_ATTENDEE_DATA = CalendarContract.Events.HAS_ATTENDEE_DATA;

            TRANSPARENCY = CalendarContract.Events.AVAILABILITY;
            TRANSPARENCY_OPAQUE = CalendarContract.Events.AVAILABILITY_BUSY;
            TRANSPARENCY_TRANSPARENT = CalendarContract.Events.AVAILABILITY_FREE;
            TRANSPARENCY_OTHER = CalendarContract.Events.AVAILABILITY_TENTATIVE;

            ACCESS_LEVEL = CalendarContract.Events.ACCESS_LEVEL;
            ACCESS_DEFAULT = CalendarContract.Events.ACCESS_DEFAULT;
            ACCESS_PRIVATE = CalendarContract.Events.ACCESS_PRIVATE;
            ACCESS_PUBLIC = CalendarContract.Events.ACCESS_PUBLIC;
            ACCESS_CONFIDENTIAL = CalendarContract.Events.ACCESS_CONFIDENTIAL;

            DIRTY = "dirty";

            SYNC_DATA1 = CalendarContract.Events.SYNC_DATA1;

            SYNC_DATA2 = CalendarContract.Events.SYNC_DATA2;

            SYNC_DATA3 = CalendarContract.Events.SYNC_DATA3;

            SYNC_DATA4 = CalendarContract.Events.SYNC_DATA4;

            SYNC_ID = CalendarContract.Events._SYNC_ID;
        }

        // This is built after the branch because it reads ID and ORIGINAL_INSTANCE_TIME, which
        // have no value until then.
        PROJECTION = new String[]{ID, ORIGINAL_INSTANCE_TIME};

        CONTENT_URI = null;
        // Below 8 the "calendar" authority is used, 8 to 13 use "com.android.calendar", and 14 and
        // up take the CalendarContract constant.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < 8) {
            CONTENT_URI = Uri.parse("content://calendar/events");
        } else if (sdk < 14) {
            CONTENT_URI = Uri.parse("content://com.android.calendar/events");
        } else {
            CONTENT_URI = android.provider.CalendarContract.Events.CONTENT_URI;
        }
    }

    /**
     * Returns true below API 14, which picks the literal-value branch.
     */
    private static boolean isPreIcs() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
