/*
 * Models one calendar row: readFromCursor fills it from a provider query, toJson and fromJson
 * carry it through a JSON backup, and writeToParcel carries it between components. The capability
 * questions (read-only, local, type, reminders, extended properties) are all derived from the
 * account type, the access level and the allowed-reminders column read in. AndroidCalendarBuilder
 * works the other way: it collects ContentValues for a new or changed row, fills the defaults an
 * insert needs, and notifies CalendarManager when given a Context.
 */
package tk.beldavio.ical.model.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.ical.Constants;
import tk.beldavio.ical.tools.UriTools;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.icalimportexport.R;

/**
 * One row of the calendar provider's Calendars table. The CalDAV data of this app's own calendars
 * (url, user name, ctag, sync token, keep-properties flag) lives in the sync columns.
 */
public class AndroidCalendar implements Serializable, Parcelable {

	private static final long serialVersionUID = 1L;

	/**
	 * All three flags take this one value, so they are true together only on devices below API 14.
	 */
	public static final boolean LEGACY_API = Build.VERSION.SDK_INT < 14;
	public static final boolean needsCreationWarning = LEGACY_API;
	public static final boolean legacyAccountsEnabled = LEGACY_API;

	public static final String AUTHORITY = CalendarContract.AUTHORITY;
	public static final Uri CONTENT_URI = Calendars.CONTENT_URI;
	public static final Uri CALENDARS_URI = CONTENT_URI;
	public static final String CALLER_IS_SYNCADAPTER = CalendarContract.CALLER_IS_SYNCADAPTER;
	public static final String ACCOUNT_TYPE_LOCAL = CalendarContract.ACCOUNT_TYPE_LOCAL;
	/** Account type used when no calendar gives one. */
	public static final String BACKUP_ACCOUNT_TYPE = ACCOUNT_TYPE_LOCAL;

	public static final String ID = Calendars._ID;
	public static final String NAME = Calendars.NAME;
	public static final String DISPLAY_NAME = Calendars.CALENDAR_DISPLAY_NAME;
	public static final String ACCOUNT_NAME = Calendars.ACCOUNT_NAME;
	public static final String COLUMN_ACCOUNT_NAME = ACCOUNT_NAME;
	public static final String ACCOUNT_TYPE = Calendars.ACCOUNT_TYPE;
	public static final String COLUMN_ACCOUNT_TYPE = ACCOUNT_TYPE;
	public static final String SYNC_EVENTS = Calendars.SYNC_EVENTS;
	public static final String COLUMN_SYNC_EVENTS = SYNC_EVENTS;
	public static final String COLUMN_SYNC_ENABLED = Calendars.VISIBLE;
	/** The CalDAV url of a calendar of this app's accounts. */
	public static final String FULL_URL = Calendars._SYNC_ID;
	/**
	 * CALENDAR_NAME and FULL_URL name the same column, so writing either overwrites the other.
	 */
	public static final String CALENDAR_NAME = FULL_URL;
	public static final String USERNAME = Calendars.CAL_SYNC1;
	public static final String CTAG = Calendars.CAL_SYNC2;
	public static final String COLUMN_CTAG = CTAG;
	public static final String SYNC_TOKEN = Calendars.CAL_SYNC3;
	public static final String COLUMN_SYNC_TOKEN = SYNC_TOKEN;
	/**
	 * Stored as the string "1" or "0"; readFromCursor treats any value other than "1", including
	 * null, as false.
	 */
	static final String KEEP_CALDAV_PROPS = Calendars.CAL_SYNC4;
	/** Column and value that hand a calendar to another owner (account type). */
	public static final String OWNER_KEY = ACCOUNT_TYPE;
	/**
	 * OWNER_KEY is the account-type column and OWNER_PACKAGE the local account type, so setting
	 * the one to the other hands a calendar to the local account.
	 */
	public static final String OWNER_PACKAGE = ACCOUNT_TYPE_LOCAL;

	public static final Parcelable.Creator<AndroidCalendar> CREATOR = new AndroidCalendarCreator();

	/**
	 * The provider's access levels, from CALENDAR_ACCESS_LEVEL.
	 */
	public enum AccessLevel {
		NONE(Calendars.CAL_ACCESS_NONE, R.string.calendar_access_level_none),
		FREEBUSY(Calendars.CAL_ACCESS_FREEBUSY, R.string.calendar_access_level_freebusy),
		READ(Calendars.CAL_ACCESS_READ, R.string.calendar_access_level_read),
		RESPOND(Calendars.CAL_ACCESS_RESPOND, R.string.calendar_access_level_respond),
		OVERRIDE(Calendars.CAL_ACCESS_OVERRIDE, R.string.calendar_access_level_override),
		CONTRIBUTOR(Calendars.CAL_ACCESS_CONTRIBUTOR, R.string.calendar_access_level_contributor),
		EDITOR(Calendars.CAL_ACCESS_EDITOR, R.string.calendar_access_level_editor),
		OWNER(Calendars.CAL_ACCESS_OWNER, R.string.calendar_access_level_owner),
		ROOT(Calendars.CAL_ACCESS_ROOT, R.string.calendar_access_level_root);

		private final int level;
		private final int labelResource;

		AccessLevel(int level, int labelResource) {
			this.level = level;
			this.labelResource = labelResource;
		}

		public int getLevel() {
			return level;
		}

		public int getLabelResource() {
			return labelResource;
		}

		/** The highest level not above the given number. */
		public static AccessLevel fromLevel(int level) {
			// Starting at NONE means a level below every constant, such as a negative number,
			// still maps to NONE.
			AccessLevel result = NONE;
			// Relies on the constants being declared in ascending level order, so the last match
			// is the highest one not above the input; with the provider's levels (EDITOR 600,
			// OWNER 700) an input of 650 ends at EDITOR.
			for (AccessLevel accessLevel : values()) {
				if (accessLevel.level <= level) {
					result = accessLevel;
				}
			}
			return result;
		}
	}

	/**
	 * Kind of calendar: a local one, one of this app's CalDAV accounts, or one of another sync
	 * adapter.
	 */
	public enum TYPE {
		LOCAL(R.string.calendar_type_local), CALDAV(R.string.calendar_type_caldav), SYNCED(R.string.calendar_type_synced);

		private final int labelRes;

		TYPE(int labelRes) {
			this.labelRes = labelRes;
		}

		public int getLabelRes() {
			return labelRes;
		}
	}

	/**
	 * Fields are filled by readFromCursor or fromJson; entries is never read from the cursor and
	 * stays 0 until setEventCount is called.
	 */
	long id;
	String name;
	String displayName;
	int color;
	int colorNoAlpha;
	String ownerAccount;
	boolean isVisible;
	boolean isSynced;
	String accountType;
	String accountName;
	/**
	 * OWNER is also the fallback when the access column is missing, so a partial projection is
	 * never treated as read-only.
	 */
	AccessLevel accessLevel = AccessLevel.OWNER;
	String allowedReminders;
	boolean ignoreRemotePropertyChanges;
	String ctag;
	String syncToken;
	String username;
	String url;
	int entries;

	public AndroidCalendar() {
	}

	/**
	 * Calendars that belong to the whole device and are written as their own sync adapter.
	 */
	static boolean isLocalType(String accountType) {
		return ACCOUNT_TYPE_LOCAL.equals(accountType) || Constants.localPackageName.equals(accountType);
	}

	/**
	 * True for the tag holder calendars, which are neither shown nor synced.
	 */
	public static boolean needsSyncEventsMigration(String accountName, String accountType) {
		return "iCalImportExport".equals(accountName) && isLocalType(accountType);
	}

	/**
	 * A column absent from the query's projection gives null instead of throwing, so callers may
	 * query only some columns.
	 */
	private static String getString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? null : cursor.getString(index);
	}

	private static int getInt(Cursor cursor, String column, int defaultValue) {
		int index = cursor.getColumnIndex(column);
		// A missing column or an SQL NULL both give the caller's default, which is why visible
		// defaults to 1 but sync to 0 below.
		return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getInt(index);
	}

	public AndroidCalendar readFromCursor(Cursor cursor) {
		// Only the id is required: getColumnIndexOrThrow throws IllegalArgumentException when the
		// projection lacks it.
		id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
		name = getString(cursor, NAME);
		displayName = getString(cursor, DISPLAY_NAME);
		setColor(getInt(cursor, Calendars.CALENDAR_COLOR, 0));
		ownerAccount = getString(cursor, Calendars.OWNER_ACCOUNT);
		isVisible = getInt(cursor, Calendars.VISIBLE, 1) > 0;
		isSynced = getInt(cursor, SYNC_EVENTS, 0) > 0;
		accountType = getString(cursor, ACCOUNT_TYPE);
		accountName = getString(cursor, ACCOUNT_NAME);
		accessLevel = AccessLevel.fromLevel(getInt(cursor, Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER));
		allowedReminders = getString(cursor, Calendars.ALLOWED_REMINDERS);
		// Returning this lets a caller write new AndroidCalendar().readFromCursor(cursor) in one
		// expression.
		ignoreRemotePropertyChanges = "1".equals(getString(cursor, KEEP_CALDAV_PROPS));
		ctag = getString(cursor, CTAG);
		syncToken = getString(cursor, SYNC_TOKEN);
		username = getString(cursor, USERNAME);
		url = getString(cursor, FULL_URL);
		return this;
	}

	private void setColor(int color) {
		this.color = color;
		// Forces the alpha byte to opaque so a color stored without alpha still shows; 0x00FF0000
		// becomes 0xFFFF0000, and the raw color stays in color.
		this.colorNoAlpha = 0xFF000000 | color;
	}

	public JSONObject toJson() throws JSONException {
		// Android's JSONObject.put drops a key whose value is null, so null fields are simply
		// absent and come back as null through the optString fallbacks in fromJson.
		JSONObject object = new JSONObject();
		object.put("id", id);
		object.put("name", name);
		object.put("displayName", displayName);
		object.put("color", color);
		object.put("ownerAccount", ownerAccount);
		object.put("visible", isVisible);
		object.put("synced", isSynced);
		object.put("accountType", accountType);
		object.put("accountName", accountName);
		object.put("accessLevel", accessLevel.name());
		object.put("allowedReminders", allowedReminders);
		object.put("keepCaldavProps", ignoreRemotePropertyChanges);
		object.put("ctag", ctag);
		object.put("syncToken", syncToken);
		object.put("username", username);
		object.put("url", url);
		object.put("entries", entries);
		return object;
	}

	public static AndroidCalendar fromJson(JSONObject object) throws JSONException {
		AndroidCalendar calendar = new AndroidCalendar();
		// Only the id is required; getLong throws JSONException when it is missing or not a
		// number.
		calendar.id = object.getLong("id");
		calendar.name = object.optString("name", null);
		calendar.displayName = object.optString("displayName", null);
		calendar.setColor(object.optInt("color"));
		calendar.ownerAccount = object.optString("ownerAccount", null);
		// Defaults match readFromCursor: visible when absent, not synced, color 0.
		calendar.isVisible = object.optBoolean("visible", true);
		calendar.isSynced = object.optBoolean("synced");
		calendar.accountType = object.optString("accountType", null);
		calendar.accountName = object.optString("accountName", null);
		// A name not among the constants makes valueOf throw IllegalArgumentException, which is
		// not a JSONException, so callers catching only that will not catch it.
		calendar.accessLevel = AccessLevel.valueOf(object.optString("accessLevel", AccessLevel.OWNER.name()));
		calendar.allowedReminders = object.optString("allowedReminders", null);
		calendar.ignoreRemotePropertyChanges = object.optBoolean("keepCaldavProps");
		calendar.ctag = object.optString("ctag", null);
		calendar.syncToken = object.optString("syncToken", null);
		calendar.username = object.optString("username", null);
		calendar.url = object.optString("url", null);
		calendar.entries = object.optInt("entries");
		return calendar;
	}

	/**
	 * Same calendar on another device or after a reinstall: same account, name and display name.
	 */
	public boolean matches(AndroidCalendar other) {
		// Unlike equals, the id is ignored, because a restored calendar gets a new id; two
		// calendars with both names null and the same account still match.
		return other != null && TextUtils.equals(accountName, other.accountName)
				&& TextUtils.equals(accountType, other.accountType) && TextUtils.equals(name, other.name)
				&& TextUtils.equals(displayName, other.displayName);
	}

	public long getId() {
		return id;
	}

	public String getIdAsString() {
		return Long.toString(id);
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getColor() {
		return color;
	}

	public int getDisplayColor() {
		return colorNoAlpha;
	}

	public String getOwnerAccount() {
		return ownerAccount;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public boolean isSynced() {
		return isSynced;
	}

	public String getAccountType() {
		return accountType;
	}

	public String getAccountName() {
		return accountName;
	}

	public AccessLevel getAccessLevel() {
		return accessLevel;
	}

	/** Below contributor level no event can be written. */
	public boolean isReadOnly() {
		// With the provider's levels, NONE, FREEBUSY, READ, RESPOND and OVERRIDE count as
		// read-only; CONTRIBUTOR and above are writable.
		return accessLevel.level < Calendars.CAL_ACCESS_CONTRIBUTOR;
	}

	public boolean isLocal() {
		return isLocalType(accountType);
	}

	/** Local calendars are written as their own sync adapter, through an AccountProvider. */
	public boolean usesAccountProvider() {
		return isLocal();
	}

	/** Shared with others through a sync adapter. */
	public boolean isShared() {
		return !isLocal();
	}

	public TYPE getType() {
		if (isLocal()) {
			return TYPE.LOCAL;
		}
		// Checked after isLocal, so a local calendar is LOCAL even when other rules would apply;
		// only the exact account-type string gives CALDAV and everything else is SYNCED.
		return "tk.beldavio.icalimportexport.free".equals(accountType) ? TYPE.CALDAV : TYPE.SYNCED;
	}

	public boolean isKeepCaldavProps() {
		return ignoreRemotePropertyChanges;
	}

	public String getCTag() {
		return ctag;
	}

	public String getSyncToken() {
		return syncToken;
	}

	public String getUsername() {
		return username;
	}

	public String getUrl() {
		return url;
	}

	public int getEventCount() {
		return entries;
	}

	public void setEventCount(int entries) {
		this.entries = entries;
	}

	public boolean supportsEmailReminders() {
		if (allowedReminders == null) {
			return false;
		}
		// The column holds a comma-separated list of reminder methods, as written by
		// setAllowEmailReminders; entries are trimmed so a space after a comma still matches.
		for (String method : allowedReminders.split(",")) {
			if (method.trim().equals(String.valueOf(Reminder.METHOD_EMAIL))) {
				return true;
			}
		}
		return false;
	}

	/** The only reminder type besides the alert is e-mail. */
	public boolean supportsReminderTypes() {
		return supportsEmailReminders();
	}

	/** Extended properties are written by sync adapters only: local calendars and this app's own. */
	public boolean supportsExtendedProperties() {
		// Both LOCAL and CALDAV qualify, since only SYNCED is excluded.
		return getType() != TYPE.SYNCED;
	}

	public boolean supportsEventTags() {
		return supportsExtendedProperties();
	}

	/** Rows a non-sync-adapter delete only marked as deleted stay in local calendars until removed. */
	public boolean shouldCleanDeletedEvents() {
		return isLocal();
	}

	@Override
	public boolean equals(Object o) {
		// Identity is the provider row id alone, so two objects read at different times are equal
		// even when their names or colors differ; hashCode uses the same mixing as Long.hashCode,
		// keeping it consistent with equals.
		return o instanceof AndroidCalendar && ((AndroidCalendar) o).id == id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public String toString() {
		// Adapters that show calendars through toString display the display name, which may be
		// null.
		return displayName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here is the format: the creator must read the fields back in exactly this
		// order, which differs from the field declarations and from readFromCursor.
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeInt(color);
		dest.writeInt(colorNoAlpha);
		dest.writeString(ownerAccount);
		dest.writeInt(isVisible ? 1 : 0);
		dest.writeString(accountType);
		dest.writeString(accountName);
		dest.writeInt(ignoreRemotePropertyChanges ? 1 : 0);
		dest.writeString(ctag);
		dest.writeString(syncToken);
		dest.writeInt(entries);
		dest.writeString(displayName);
		dest.writeInt(isSynced ? 1 : 0);
		// The access level travels as its enum name and ownership of the reminder list as a plain
		// string, so the reader must map the name back with valueOf.
		dest.writeString(accessLevel.name());
		dest.writeString(allowedReminders);
		dest.writeString(username);
		dest.writeString(url);
	}

	/**
	 * Collects the columns of a calendar to create or change. Without an account a new calendar
	 * goes to the local account.
	 */
	public static class AndroidCalendarBuilder {
		private final ContentValues values = new ContentValues();
		/**
		 * Defaults to true, so a builder used without setLocal or setAccountType creates a local
		 * calendar.
		 */
		private boolean local = true;

		public AndroidCalendarBuilder setDisplayName(String displayName) {
			values.put(DISPLAY_NAME, displayName);
			return this;
		}

		public AndroidCalendarBuilder setName(String name) {
			values.put(NAME, name);
			return this;
		}

		public AndroidCalendarBuilder setColor(int color) {
			values.put(Calendars.CALENDAR_COLOR, color);
			return this;
		}

		public AndroidCalendarBuilder setOwner(String owner) {
			values.put(Calendars.OWNER_ACCOUNT, owner);
			return this;
		}

		public AndroidCalendarBuilder setVisible(boolean visible) {
			values.put(Calendars.VISIBLE, visible ? 1 : 0);
			return this;
		}

		public AndroidCalendarBuilder setSynced(boolean synced) {
			values.put(SYNC_EVENTS, synced ? 1 : 0);
			return this;
		}

		public AndroidCalendarBuilder setKeepCaldavProps(boolean keep) {
			values.put(KEEP_CALDAV_PROPS, keep ? "1" : "0");
			return this;
		}

		public AndroidCalendarBuilder setAccountName(String accountName) {
			values.put(ACCOUNT_NAME, accountName);
			return this;
		}

		public AndroidCalendarBuilder setAccountType(String accountType) {
			values.put(ACCOUNT_TYPE, accountType);
			return this;
		}

		public AndroidCalendarBuilder setUsername(String username) {
			values.put(USERNAME, username);
			return this;
		}

		public AndroidCalendarBuilder setUrl(String url) {
			values.put(FULL_URL, url);
			return this;
		}

		/** Whether a calendar created without an account goes to the local account. */
		public AndroidCalendarBuilder setLocal(boolean local) {
			this.local = local;
			return this;
		}

		public AndroidCalendarBuilder setAllowEmailReminders(boolean allow) {
			// Alert is always allowed; email is appended after a comma only when asked, which is
			// the form supportsEmailReminders parses.
			values.put(Calendars.ALLOWED_REMINDERS, Reminder.METHOD_ALERT + (allow ? "," + Reminder.METHOD_EMAIL : ""));
			return this;
		}

		public AndroidCalendarBuilder setAccessLevel(AccessLevel accessLevel) {
			values.put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel.getLevel());
			return this;
		}

		/**
		 * Writes any column as a string, so it also covers columns that have no setter, including
		 * the sync columns.
		 */
		public AndroidCalendarBuilder set(String column, String value) {
			values.put(column, value);
			return this;
		}

		/**
		 * Inserts the calendar as sync adapter of its account. The returned uri ends in the new id.
		 */
		public Uri create(BaseProvider provider) {
			// Works on a copy so the builder's own values stay unchanged and it can be reused for
			// another insert.
			ContentValues insert = new ContentValues(values);
			if (!insert.containsKey(ACCOUNT_NAME)) {
				insert.put(ACCOUNT_NAME, "icalimportexport");
			}
			// With setLocal(false) and no account type, no type is added and the row is inserted
			// without one.
			if (!insert.containsKey(ACCOUNT_TYPE) && local) {
				insert.put(ACCOUNT_TYPE, ACCOUNT_TYPE_LOCAL);
			}
			if (!insert.containsKey(Calendars.OWNER_ACCOUNT)) {
				// The owner account follows the account name, which by now is either the caller's
				// or the default above.
				insert.put(Calendars.OWNER_ACCOUNT, insert.getAsString(ACCOUNT_NAME));
			}
			if (!insert.containsKey(Calendars.CALENDAR_ACCESS_LEVEL)) {
				insert.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
			}
			// Name and type go into the query as well as the values, so the insert is made for the
			// same account the row names.
			return provider.insert(UriTools.withQueryParams(CONTENT_URI, insert.getAsString(ACCOUNT_NAME),
					insert.getAsString(ACCOUNT_TYPE)), insert);
		}

		/**
		 * Also tells the CalendarManager, so the next calendar request sees the new calendar.
		 */
		public Uri create(Context context) {
			// Notifies even though the insert might return null, so listeners re-query whether or
			// not a row was added.
			Uri uri = create(BaseProvider.forResolver(context.getContentResolver()));
			tk.beldavio.ical.tools.lifecycle.CalendarManager.notifyCalendarChanged(context);
			return uri;
		}

		/**
		 * Writes the set columns into the given calendar's row, as sync adapter of the account it
		 * has now. True when the row was changed.
		 */
		public boolean update(AndroidCalendar calendar, Context context) {
			// The uri uses the account the calendar has now, so a setAccountName or setAccountType
			// in values moves the row while it is written as that old account.
			Uri uri = UriTools.withQueryParams(UriTools.appendId(CONTENT_URI, calendar.getId()),
					calendar.getAccountName(), calendar.getAccountType());
			// True only when exactly one row changed; zero rows, for a calendar deleted meanwhile,
			// gives false while CalendarManager is still notified.
			boolean updated = context.getContentResolver().update(uri, values, null, null) == 1;
			tk.beldavio.ical.tools.lifecycle.CalendarManager.notifyCalendarChanged(context);
			return updated;
		}
	}
}
