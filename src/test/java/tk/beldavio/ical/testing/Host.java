package tk.beldavio.ical.testing;

import android.Manifest;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import tk.beldavio.ical.standin.CalendarProviderStandIn;

/**
 * The host's part for tests and the host example: registers the calendar provider stand-in under
 * com.android.calendar and grants the calendar permissions a user would grant.
 */
public final class Host {
	private Host() {
	}

	public static CalendarProviderStandIn setUpCalendar() {
		grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		return Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
	}

	public static void grantPermissions(String... permissions) {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}
}
