/*
 * Picks the instance table's event id, begin and end column names, and its content URI, for the
 * running Android level when the class loads.
 */
package tk.beldavio.ical.model.models;

import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

public class InstanceColumns {
	public static String EVENT_ID;

	public static String BEGIN;

	public static String END;

	public static Uri CONTENT_URI = null;

	static {
		if (isPreIcs()) {
			EVENT_ID = "event_id";
			BEGIN = "begin";
			END = "end";
		} else {
			EVENT_ID = CalendarContract.Instances.EVENT_ID;
			BEGIN = CalendarContract.Instances.BEGIN;
			END = CalendarContract.Instances.END;
		}

		// There are four ranges. Below 8 the old authority is used with /when. From 8 to 10 the
		// newer authority is used with /when. From 11 to 13 the same authority is used without
		// /when. At 14 and up the CalendarContract URI is used.
		int sdk = Build.VERSION.SDK_INT;
		if (sdk < 8) {
			CONTENT_URI = Uri.parse("content://calendar/instances/when");
		} else if (sdk < 11) {
			CONTENT_URI = Uri.parse("content://com.android.calendar/instances/when");
		} else if (sdk < 14) {
			CONTENT_URI = Uri.parse("content://com.android.calendar/instances");
		} else {
			CONTENT_URI = CalendarContract.Instances.CONTENT_URI;
		}
	}

	private static boolean isPreIcs() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
