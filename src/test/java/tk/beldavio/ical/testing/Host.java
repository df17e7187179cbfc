package tk.beldavio.ical.testing;

import android.Manifest;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.standin.CalendarProviderStandIn;

/**
 * The host's part for tests and the host example: registers the calendar provider stand-in under
 * com.android.calendar, grants the calendar permissions a user would grant and points the update
 * check at the local update-server stand-in.
 */
public final class Host {
	private Host() {
	}

	public static CalendarProviderStandIn setUpCalendar() {
		grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		pointUpdateServer();
		return Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
	}

	/**
	 * Points the app's update check (setting "updateServerUrl") at the local update-server stand-in.
	 */
	public static void pointUpdateServer() {
		try {
			PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit()
				.putString("updateServerUrl", UpdateServer.start()).commit();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void grantPermissions(String... permissions) {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}
}
