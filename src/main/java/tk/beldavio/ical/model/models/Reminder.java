/*
 * Models one event reminder as an offset in milliseconds plus a method code. It also carries the
 * reminder table's column names, codes, projection and URI for the running Android level.
 * toContentValues turns a reminder into a row for a given event. parse and format convert a list
 * of reminders to and from a compact string.
 */
package tk.beldavio.ical.model.models;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Reminder implements Serializable {
	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.model.models.Reminder");

	private static final long serialVersionUID = 1L;

	public static final String ID;

	public static final String EVENT_ID;
	public static final String METHOD;
	public static final String MINUTES;

	public static final int METHOD_DEFAULT;
	public static final int METHOD_ALERT;
	public static final int METHOD_EMAIL;
	public static final int METHOD_SMS;
	public static final String[] PROJECTION;
	public static Uri CONTENT_URI = null;

	private int method;
	private long timeInMs;

	static {
		if (isBeforeIcs()) {
			EVENT_ID = "event_id";

			MINUTES = "minutes";
			METHOD = "method";

			METHOD_DEFAULT = 0;
			METHOD_ALERT = 1;
			METHOD_EMAIL = 2;
			METHOD_SMS = 3;
			ID = "_id";
		} else {
			EVENT_ID = CalendarContract.Reminders.EVENT_ID;
			MINUTES = CalendarContract.Reminders.MINUTES;
			METHOD = CalendarContract.Reminders.METHOD;

			METHOD_DEFAULT = CalendarContract.Reminders.METHOD_DEFAULT;
			METHOD_ALERT = CalendarContract.Reminders.METHOD_ALERT;
			METHOD_EMAIL = CalendarContract.Reminders.METHOD_EMAIL;
			METHOD_SMS = CalendarContract.Reminders.METHOD_SMS;
			ID = CalendarContract.Reminders._ID;
		}

		// This is built after the branch because it reads the names just assigned. The order is
		// event id, method, minutes, id.
		PROJECTION = new String[] { EVENT_ID, METHOD, MINUTES, ID };

		int sdk = Build.VERSION.SDK_INT;

		if (sdk <= 7) {
			CONTENT_URI = Uri.parse("content://calendar/reminders");
		} else if (sdk < 14) {
			CONTENT_URI = Uri
					.parse("content://com.android.calendar/reminders");
		} else {
			CONTENT_URI = android.provider.CalendarContract.Reminders.CONTENT_URI;
		}
	}

	private static boolean isBeforeIcs() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public Reminder(long ms, int method) {
		this.timeInMs = ms;
		this.method = method;
	}

	public int getMethod() {
		return method;
	}

	public long getTimeInMs() {
		return timeInMs;
	}

	/**
	 * An email reminder stays email only on a calendar that supports email reminders. Every other
	 * method, including SMS and default, is written as an alert. maybeEmail is dereferenced only
	 * when the method is email, so it must be non-null in that case.
	 */
	public ContentValues toContentValues(long eventId, AndroidCalendar maybeEmail) {
		ContentValues values = new ContentValues();

		if (method == METHOD_EMAIL && maybeEmail.supportsEmailReminders()) {
			values.put(Reminder.METHOD, Reminder.METHOD_EMAIL);
		} else {
			values.put(Reminder.METHOD, Reminder.METHOD_ALERT);
		}

		// Integer division truncates to whole minutes. For example, 90000 ms gives 1 minute, and
		// anything under 60000 ms gives 0.
		values.put(Reminder.MINUTES, timeInMs / 60000);
		values.put(Reminder.EVENT_ID, eventId);

		return values;
	}

	/**
	 * Expects "ms,method" pairs joined by colons, so "900000,1:3600000,2" yields two reminders.
	 * Null or empty input yields an empty list. A pair without a comma, or with non-numeric parts,
	 * throws.
	 */
	public static ArrayList<Reminder> parse(String string) {
		ArrayList<Reminder> reminders = new ArrayList<Reminder>();

		if (TextUtils.isEmpty(string)) {
			return new ArrayList<Reminder>();
		}

		String[] split = string.split(":");

		for (String elem : split) {
			String[] t = elem.split(",");

			long ms = Long.parseLong(t[0]);
			int method = Integer.parseInt(t[1]);

			reminders.add(new Reminder(ms, method));
		}

		return reminders;
	}

	/**
	 * This is the inverse of parse. Each reminder is written as ms,method with colons between
	 * pairs, so parsing the result gives the same pairs back. A null or empty list gives an empty
	 * string.
	 */
	public static String format(List<Reminder> reminders) {
		if (reminders == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();

		for (Reminder elem : reminders) {
			if (sb.length() > 0) {
				sb.append(":");
			}

			sb.append(elem.getTimeInMs());
			sb.append(",");
			sb.append(elem.getMethod());
		}
		return sb.toString();
	}
}
