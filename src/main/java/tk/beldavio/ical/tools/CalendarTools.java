/*
 * Static helpers that read, count and delete calendars through the Android calendar content
 * provider. Lookups build a URI with UriTools, query with bound selection arguments and map the
 * first row into an AndroidCalendar. The cursor is closed in a finally block. Deletions notify
 * CalendarManager so that observers reload. loadCalendars runs one sorted query for the calendars
 * and then one count query per calendar.
 */
package tk.beldavio.ical.tools;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;

@SuppressLint("InlinedApi")
public class CalendarTools {

	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.tools.CalendarTools");

	/**
	 * Targets the row addressed by the appended id, with no selection, and returns the provider's
	 * deleted-row count. Both notifications below run even when the count is 0.
	 */
	public static int deleteCalendar(final Context context,
			final AndroidCalendar calendar) {
		final int nrDeleted = context.getContentResolver().delete(
				Uri.withAppendedPath(AndroidCalendar.CONTENT_URI,
						calendar.getIdAsString()), null, null);

		log.info("Calendar: {}, deleted -> {}", calendar.getDisplayName(), nrDeleted);

		context.getContentResolver().notifyChange(AndroidCalendar.CONTENT_URI,
				null);
		CalendarManager.notifyCalendarChanged(context);
		return nrDeleted;
	}

	public static AndroidCalendar findCalendar(Context context,
                                               String accountName, String accountType,
                                               String calendarName) {

		// The URI carries the account name and type through UriTools, while the selection also
		// pins the calendar name.
		Uri uri = UriTools.withQueryParams(AndroidCalendar.CONTENT_URI, accountName, accountType);

		String selection = AndroidCalendar.ACCOUNT_NAME
				+ " = ? AND " + AndroidCalendar.ACCOUNT_TYPE
				+ " = ? AND " + AndroidCalendar.CALENDAR_NAME
				+ " = ?";
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(uri,
					null, selection,
					new String[] { accountName, accountType,
							calendarName }, null);

			// Duplicates are only logged and the first row returned wins. No sort order is passed,
			// so the provider decides which duplicate comes first.
			if (cur.getCount() > 1) {
				log.warn(
                        "Multiple calendars have same account name...[{}]",
                        accountName);
			}

			if (cur.moveToNext()) {
				AndroidCalendar cal = new AndroidCalendar().readFromCursor(cur);
				return cal;
			}
			return null;
		} finally {
			IoUtils.closeQuietly(cur);
		}

	}

	/**
	 * load a calendar from the database by its id.
	 *
	 * @param calendarId
	 *            the id of the calendar to retrieve.
	 * @return the {@link AndroidCalendar} with the given id or null, if the
	 *         calendar does not exist.
	 */
	public static AndroidCalendar loadCalendarById(Context context,
			long calendarId) {

		Uri uri = UriTools.appendId(AndroidCalendar.CONTENT_URI, calendarId);

		Cursor cur = null;

		try {
			cur = context.getContentResolver().query(uri, null,
					null, null, null);
			if (cur.moveToNext()) {

				AndroidCalendar calendar = new AndroidCalendar()
						.readFromCursor(cur);

				return calendar;
			} else {
				return null;
			}
		} finally {
			IoUtils.closeQuietly(cur);
		}

	}

	/**
	 * Same lookup as findCalendar but without the calendar name, so any calendar of the account
	 * matches. With several matches the first row is returned.
	 */
	public static AndroidCalendar loadCalendarByAccount(Context context,
			String accountName, String accountType) {
		Uri uri = UriTools.withQueryParams(AndroidCalendar.CONTENT_URI, accountName, accountType);

		String selection = AndroidCalendar.ACCOUNT_NAME
				+ " = ? AND " + AndroidCalendar.ACCOUNT_TYPE
				+ " = ? ";
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(uri,
					null, selection,
					new String[] { accountName, accountType }, null);

			if (cur.getCount() > 1) {
				log.warn(
						"Multiple calendars have same account name...[{}]",
						accountName);
			}

			if (cur.moveToNext()) {
				AndroidCalendar cal = new AndroidCalendar().readFromCursor(cur);
				return cal;
			}
			return null;
		} finally {
			IoUtils.closeQuietly(cur);
		}

	}

	/**
	 * Deletes every row matching account name, type and calendar name. It notifies CalendarManager
	 * even when nothing matched and returns true only if at least one row went.
	 */
	public static boolean deleteCalendarByAccount(Context context,
			String accountName, String accountType, String calendarName) {

		Uri uri = UriTools.withQueryParams(AndroidCalendar.CONTENT_URI, accountName, accountType);

		String selection = AndroidCalendar.ACCOUNT_NAME + " = ? AND "
				+ AndroidCalendar.ACCOUNT_TYPE + " = ? AND "
				+ AndroidCalendar.CALENDAR_NAME + " = ?";

		int deleted = context.getContentResolver().delete(uri, selection,
				new String[]{accountName, accountType, calendarName});

		CalendarManager.notifyCalendarChanged(context);

		return deleted > 0;
	}

	/**
	 * Passes true, so the calendar carrying the internal tag-holder name is left out of the
	 * result.
	 */
	public static List<AndroidCalendar> loadAllCalendars(Context context) {
		return loadCalendars(context, true);
	}

	/**
	 * Returns calendars sorted by account type, then display name. Each carries its count of
	 * events not marked deleted. When onlyShowSelectable is true, the calendar named with the
	 * tag-holder constant is skipped.
	 */
	public static List<AndroidCalendar> loadCalendars(Context context,
			boolean onlyShowSelectable) {

		final ContentResolver contentResolver = context.getContentResolver();

		// Find the calendars
		final List<AndroidCalendar> calCursor = new LinkedList<AndroidCalendar>();
		{
			Cursor cur = null;

			try {

				final String selection = null;
				final String[] selectionArgs = null;

				final String sortOrder = AndroidCalendar.ACCOUNT_TYPE + ", "
						+ AndroidCalendar.DISPLAY_NAME
				;

				cur = contentResolver.query(AndroidCalendar.CONTENT_URI, null,
						selection, selectionArgs, sortOrder);

				log.debug("Found [{}] calendars.", cur.getCount());
				while (cur.moveToNext()) {

					// A row that fails to map is logged and skipped, so one bad calendar does not
					// abort the listing.
					try {

						final AndroidCalendar calendar = new AndroidCalendar();
						calendar.readFromCursor(cur);

						if(onlyShowSelectable && TextUtils
								.equals(calendar.getName(), "iCalImportExportTagHolderCalendarDontUseDontDelete"))
							continue;

						calCursor.add(calendar);

					} catch (Exception e) {
						log.error("Calendar could not be loaded.", e);

					}

				}
			} finally {
				IoUtils.closeQuietly(cur);
			}
		}

		for (AndroidCalendar calendar : calCursor) {

			// Count the non-deleted events of the given calendar
			Cursor cursor = null;
			try {

				// The count is the row count of a query for this calendar's undeleted events, so 3
				// calendars cost 3 extra queries. A failure is logged and leaves the count unset
				// by this loop.
				cursor = contentResolver.query(
						EventColumns.CONTENT_URI,
						null,
						EventColumns.CALENDAR_ID + " = ? AND "
								+ EventColumns.DELETED + " = 0",
						new String[] { Long.toString(calendar
								.getId()) }, null);

				calendar.setEventCount(cursor.getCount());

			} catch (Exception e) {
				log.error("Calendar count could not be loaded.", e);

			} finally {
				IoUtils.closeQuietly(cursor);
			}

		}

		return calCursor;

	}

	/**
	 * Linear search by id. An id of 0 returns null at once, and among entries sharing an id the
	 * first in list order is returned.
	 */
	public static AndroidCalendar findCalendarInList(long calendarId,
			List<AndroidCalendar> calendars) {

		if (calendarId == 0L) {
			return null;
		}

		for (AndroidCalendar calendar : calendars) {
			if (calendar.getId() == calendarId) {
				return calendar;
			}
		}
		return null;

	}

}
