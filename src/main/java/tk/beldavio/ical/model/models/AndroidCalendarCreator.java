/*
 * Rebuilds an AndroidCalendar from a Parcel by reading its fields back one after another, and
 * supplies typed arrays for the Parcelable machinery.
 */
package tk.beldavio.ical.model.models;

import android.os.Parcel;
import android.os.Parcelable;

class AndroidCalendarCreator implements Parcelable.Creator<AndroidCalendar> {
	@Override
	public AndroidCalendar createFromParcel(final Parcel in) {
		final AndroidCalendar calendar = new AndroidCalendar();

		// A Parcel carries no field names, so these reads must keep exactly the order and types in
		// which the values were written. Moving or inserting one read shifts every later field.
		calendar.id = in.readLong();
		calendar.name = in.readString();
		calendar.color = in.readInt();
		calendar.colorNoAlpha = in.readInt();
		calendar.ownerAccount = in.readString();
		// Booleans travel as ints, and any positive value reads as true.
		calendar.isVisible = in.readInt() > 0;
		calendar.accountType = in.readString();
		calendar.accountName = in.readString();
		calendar.ignoreRemotePropertyChanges = in.readInt() > 0;

		calendar.ctag = in.readString();
		calendar.syncToken = in.readString();

		calendar.entries = in.readInt();
		calendar.displayName = in.readString();
		calendar.isSynced = in.readInt() > 0;
		// The string must name an AccessLevel constant. Otherwise valueOf throws and the whole
		// unparcel fails.
		calendar.accessLevel = AndroidCalendar.AccessLevel.valueOf(in.readString());
		calendar.allowedReminders = in.readString();
		calendar.username = in.readString();
		calendar.url = in.readString();

		return calendar;
	}

	@Override
	public AndroidCalendar[] newArray(final int size) {
		return new AndroidCalendar[size];
	}
}
