/*
 * STAND-IN, not part of the app: a small working replacement for Android's calendar provider
 * (authority com.android.calendar), which belongs to the host and which Robolectric lacks. Tests
 * and the host example register it (tk.beldavio.ical.testing.Host). It keeps, on SQLite, only the
 * tables and columns the app uses: Calendars, Events, Instances (by time range), Reminders,
 * Attendees, ExtendedProperties; each table on its URI and on URI/<id>.
 * Like the host: a new event without an organizer gets its calendar's owner account as organizer;
 * an ordinary caller's insert or update of an event sets dirty = 1, its delete marks
 * the event deleted = 1, dirty = 1 and drops its reminders and extended properties; a sync adapter
 * (caller_is_syncadapter=true) writes dirty as given and removes events. Removing an event removes
 * its reminders, attendees and extended properties; removing a calendar removes its events.
 * Instances are the non-deleted events of visible calendars that overlap the range, once each
 * (from dtstart to dtend, or dtstart alone): recurring events are not expanded.
 */
package tk.beldavio.ical.standin;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CalendarProviderStandIn extends ContentProvider {
	private static final String AUTHORITY = "com.android.calendar";
	private static final String[] PATHS = {"calendars", "events", "reminders", "attendees", "extendedproperties"};
	private static final String[] TABLES = {"Calendars", "Events", "Reminders", "Attendees", "ExtendedProperties"};
	private static final String[] COLUMNS = {
			"_sync_id TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER, ownerAccount TEXT,"
					+ " visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 0, account_name TEXT, account_type TEXT,"
					+ " calendar_access_level INTEGER DEFAULT 700, allowedReminders TEXT DEFAULT '0,1',"
					+ " cal_sync1 TEXT, cal_sync2 TEXT, cal_sync3 TEXT, cal_sync4 TEXT",
			"calendar_id INTEGER, _sync_id TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0,"
					+ " sync_data1 TEXT, sync_data2 TEXT, sync_data3 TEXT, sync_data4 TEXT, title TEXT, description TEXT,"
					+ " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0,"
					+ " eventTimezone TEXT, eventEndTimezone TEXT, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT,"
					+ " original_id INTEGER, original_sync_id TEXT, originalInstanceTime INTEGER, originalAllDay INTEGER,"
					+ " availability INTEGER DEFAULT 0, accessLevel INTEGER DEFAULT 0, eventStatus INTEGER,"
					+ " guestsCanModify INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0, hasAttendeeData INTEGER DEFAULT 0,"
					+ " hasExtendedProperties INTEGER DEFAULT 0, organizer TEXT, uid2445 TEXT, customAppUri TEXT",
			"event_id INTEGER, minutes INTEGER, method INTEGER DEFAULT 0",
			"event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER,"
					+ " attendeeRelationship INTEGER, attendeeType INTEGER",
			"event_id INTEGER, name TEXT, value TEXT"};
	private static final String INSTANCES_VIEW = "(SELECT e.*, e._id AS event_id, e.dtstart AS \"begin\","
			+ " COALESCE(e.dtend, e.dtstart) AS \"end\" FROM Events e JOIN Calendars c ON e.calendar_id = c._id"
			+ " WHERE e.deleted = 0 AND c.visible = 1)";
	private static final String IN_RANGE = "\"begin\" <= CAST(? AS INTEGER) AND \"end\" >= CAST(? AS INTEGER)";
	private static final int EVENTS = 1;
	/** Codes: 2 * table for a table, 2 * table + 1 for one row, INSTANCES for a time range. */
	private static final int INSTANCES = 2 * TABLES.length;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		for (int i = 0; i < PATHS.length; i++) {
			MATCHER.addURI(AUTHORITY, PATHS[i], 2 * i);
			MATCHER.addURI(AUTHORITY, PATHS[i] + "/#", 2 * i + 1);
		}
		MATCHER.addURI(AUTHORITY, "instances/when/*/*", INSTANCES);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "calendar_provider_standin.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (int i = 0; i < TABLES.length; i++) {
					db.execSQL("CREATE TABLE " + TABLES[i] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMNS[i] + ")");
				}
				db.execSQL("CREATE TRIGGER calendar_cleanup AFTER DELETE ON Calendars BEGIN"
						+ " DELETE FROM Events WHERE calendar_id = old._id; END");
				db.execSQL("CREATE TRIGGER event_cleanup AFTER DELETE ON Events BEGIN"
						+ " DELETE FROM Reminders WHERE event_id = old._id; DELETE FROM Attendees WHERE event_id = old._id;"
						+ " DELETE FROM ExtendedProperties WHERE event_id = old._id; END");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static int match(Uri uri) {
		int code = MATCHER.match(uri);
		if (code < 0) {
			throw new IllegalArgumentException("Unknown calendar uri: " + uri);
		}
		return code;
	}

	private static int writable(Uri uri) {
		int code = match(uri);
		if (code == INSTANCES) {
			throw new UnsupportedOperationException("Instances are read only: " + uri);
		}
		return code;
	}

	private static boolean isSyncAdapter(Uri uri) {
		return uri.getBooleanQueryParameter("caller_is_syncadapter", false);
	}

	/** The row condition of an /<id> uri, ANDed with the caller's selection. */
	private static String where(int code, String condition, String selection) {
		if (code % 2 == 0 && code != INSTANCES) {
			return TextUtils.isEmpty(selection) ? null : selection;
		}
		return TextUtils.isEmpty(selection) ? condition : condition + " AND (" + selection + ")";
	}

	private static String[] args(String[] selectionArgs, String... first) {
		List<String> all = new ArrayList<>();
		for (String arg : first) {
			all.add(arg);
		}
		if (selectionArgs != null) {
			for (String arg : selectionArgs) {
				all.add(arg);
			}
		}
		return all.toArray(new String[0]);
	}

	private String[] idArgs(Uri uri, int code, String[] selectionArgs) {
		return code % 2 == 0 ? selectionArgs : args(selectionArgs, uri.getPathSegments().get(1));
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri.buildUpon().clearQuery().build(), null, !isSyncAdapter(uri));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = match(uri);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor;
		if (code == INSTANCES) {
			List<String> segments = uri.getPathSegments();
			cursor = db.query(INSTANCES_VIEW, projection, where(code, IN_RANGE, selection),
					args(selectionArgs, segments.get(3), segments.get(2)), null, null, sortOrder);
		} else {
			cursor = db.query(TABLES[code / 2], projection, where(code, "_id = ?", selection),
					idArgs(uri, code, selectionArgs), null, null, sortOrder);
		}
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = writable(uri);
		if (code % 2 == 1) {
			throw new IllegalArgumentException("Cannot insert into a row: " + uri);
		}
		ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
		if (code / 2 == EVENTS && !isSyncAdapter(uri)) {
			row.put("dirty", 1);
		}
		if (code / 2 == EVENTS && !row.containsKey("organizer") && row.containsKey("calendar_id")) {
			try (Cursor owner = helper.getReadableDatabase().query("Calendars", new String[]{"ownerAccount"}, "_id = ?",
					new String[]{row.getAsString("calendar_id")}, null, null, null)) {
				if (owner.moveToFirst() && !owner.isNull(0)) {
					row.put("organizer", owner.getString(0));
				}
			}
		}
		long id = helper.getWritableDatabase().insertOrThrow(TABLES[code / 2], "_id", row);
		notifyChange(uri);
		return Uri.parse("content://" + AUTHORITY + "/" + PATHS[code / 2] + "/" + id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = writable(uri);
		ContentValues row = new ContentValues(values);
		if (code / 2 == EVENTS && !isSyncAdapter(uri)) {
			row.put("dirty", 1);
		}
		int count = helper.getWritableDatabase().update(TABLES[code / 2], row, where(code, "_id = ?", selection),
				idArgs(uri, code, selectionArgs));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = writable(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		String where = where(code, "_id = ?", selection);
		String[] args = idArgs(uri, code, selectionArgs);
		int count;
		if (code / 2 == EVENTS && !isSyncAdapter(uri)) {
			// An ordinary caller's delete only marks the event for its sync adapter.
			String ofEvents = "event_id IN (SELECT _id FROM Events" + (where == null ? "" : " WHERE " + where) + ")";
			db.delete("Reminders", ofEvents, args);
			db.delete("ExtendedProperties", ofEvents, args);
			ContentValues mark = new ContentValues();
			mark.put("deleted", 1);
			mark.put("dirty", 1);
			count = db.update("Events", mark, where, args);
		} else {
			count = db.delete(TABLES[code / 2], where, args);
		}
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	/** All operations of a batch in one transaction, as the host does. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
