/*
 * Sets the attendee table's column names, integer codes and content URI once, when the class
 * loads, so callers can use one set of static names on every Android level. Below API 14 the names
 * and codes are literal values. From API 14 they are read from CalendarContract.Attendees. The URI
 * is chosen separately, by three ranges of platform level.
 */
package tk.beldavio.ical.model.models;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

/**
 * TargetApi only silences lint about the CalendarContract references. It is the isPreIcs branch in
 * the static block that keeps those references from running below API 14.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AttendeeColumns {
	public static String ATTENDEE_EMAIL;
	public static String ATTENDEE_NAME;

	public static String ATTENDEE_RELATIONSHIP;
	/**
	 * These are the values stored in the ATTENDEE_RELATIONSHIP column. The pre-ICS branch sets
	 * none to 0, attendee to 1, organizer to 2, performer to 3 and speaker to 4.
	 */
	public static int RELATIONSHIP_ATTENDEE;
	public static int RELATIONSHIP_NONE;
	public static int RELATIONSHIP_ORGANIZER;
	public static int RELATIONSHIP_PERFORMER;

	public static int RELATIONSHIP_SPEAKER;

	public static String ATTENDEE_STATUS;

	/**
	 * These are the values stored in the ATTENDEE_STATUS column. Before API 14 they are numbered
	 * none 0, accepted 1, declined 2, invited 3 and tentative 4.
	 */
	public static int STATUS_ACCEPTED;
	public static int STATUS_DECLINED;
	public static int STATUS_INVITED;
	public static int STATUS_NONE;
	public static int STATUS_TENTATIVE;

	public static String ATTENDEE_TYPE;
	public static int TYPE_NONE;
	public static int TYPE_REQUIRED;
	public static int TYPE_OPTIONAL;
	public static int TYPE_RESOURCE;

	public static String ID;

	public static String EVENT_ID;

	/**
	 * The null here lasts only until the static block below runs, which assigns one of three URIs
	 * on every platform level.
	 */
	public static Uri CONTENT_URI = null;

	static {
		// Only this branch runs below API 14, so CalendarContract is not touched there.
		if (isPreIcs()) {
			ATTENDEE_EMAIL = "attendeeEmail";
			ATTENDEE_NAME = "attendeeName";

			ID = "_id";

			EVENT_ID = "event_id";

			ATTENDEE_RELATIONSHIP = "attendeeRelationship";
			RELATIONSHIP_ATTENDEE = 1;
			RELATIONSHIP_NONE = 0;
			RELATIONSHIP_ORGANIZER = 2;
			RELATIONSHIP_PERFORMER = 3;
			RELATIONSHIP_SPEAKER = 4;

			ATTENDEE_STATUS = "attendeeStatus";
			STATUS_ACCEPTED = 1;
			STATUS_DECLINED = 2;
			STATUS_INVITED = 3;
			STATUS_NONE = 0;
			STATUS_TENTATIVE = 4;

			ATTENDEE_TYPE = "attendeeType";
			TYPE_NONE = 0;
			TYPE_REQUIRED = 1;
			TYPE_OPTIONAL = 2;
			TYPE_RESOURCE = 3;
		} else {
			ATTENDEE_EMAIL = CalendarContract.Attendees.ATTENDEE_EMAIL;
			ATTENDEE_NAME = CalendarContract.Attendees.ATTENDEE_NAME;

			ATTENDEE_RELATIONSHIP = CalendarContract.Attendees.ATTENDEE_RELATIONSHIP;
			RELATIONSHIP_ATTENDEE = CalendarContract.Attendees.RELATIONSHIP_ATTENDEE;
			RELATIONSHIP_NONE = CalendarContract.Attendees.RELATIONSHIP_NONE;
			RELATIONSHIP_ORGANIZER = CalendarContract.Attendees.RELATIONSHIP_ORGANIZER;
			RELATIONSHIP_PERFORMER = CalendarContract.Attendees.RELATIONSHIP_PERFORMER;
			RELATIONSHIP_SPEAKER = CalendarContract.Attendees.RELATIONSHIP_SPEAKER;

			ATTENDEE_STATUS = android.provider.CalendarContract.Attendees.ATTENDEE_STATUS;
			STATUS_ACCEPTED = android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
			STATUS_DECLINED = android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
			STATUS_INVITED = android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_INVITED;
			STATUS_NONE = android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
			STATUS_TENTATIVE = android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE;

			ATTENDEE_TYPE = android.provider.CalendarContract.Attendees.ATTENDEE_TYPE;
			TYPE_NONE = android.provider.CalendarContract.Attendees.TYPE_NONE;
			TYPE_REQUIRED = android.provider.CalendarContract.Attendees.TYPE_REQUIRED;
			TYPE_OPTIONAL = android.provider.CalendarContract.Attendees.TYPE_OPTIONAL;
			TYPE_RESOURCE = android.provider.CalendarContract.Attendees.TYPE_RESOURCE;

			ID = android.provider.CalendarContract.Attendees._ID;

			EVENT_ID = android.provider.CalendarContract.Attendees.EVENT_ID;
		}

		// The URI thresholds differ from isPreIcs. API 7 and lower use the "calendar" authority,
		// API 8 to 13 use "com.android.calendar", and only API 14 and up take the CalendarContract
		// constant.
		int sdk = Build.VERSION.SDK_INT;
		if (sdk <= 7) {
			CONTENT_URI = Uri.parse("content://calendar/attendees");
		} else if (sdk < 14) {
			CONTENT_URI = Uri
					.parse("content://com.android.calendar/attendees");
		} else {
			CONTENT_URI = android.provider.CalendarContract.Attendees.CONTENT_URI;
		}
	}

	/**
	 * Returns true below API 14 (ICE_CREAM_SANDWICH), which selects the literal-value branch of
	 * the static block.
	 */
	private static boolean isPreIcs() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
