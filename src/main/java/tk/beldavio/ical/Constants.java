/*
 * Holds app-wide static settings: the activity classes used for launching, fallback and sync
 * reports, the license strategy, shared date formats, day lengths in milliseconds and the calendar
 * file extensions checked by isCalendarFile.
 */
package tk.beldavio.ical;

import android.os.Build;
import android.text.TextUtils;

import app.util.license.LicenseDefaults;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import net.fortuna.ical4j.util.TimeZones;

import tk.beldavio.ical.caldav.setup.CalDavConnectFragment;
import tk.beldavio.ical.licensing.AppType;
import tk.beldavio.ical.licensing.LicenseStrategy;
import tk.beldavio.ical.sync.SyncerReportActivity;

public abstract class Constants {

	public static String localPackageName = "tk.beldavio.icalimportexport.local";

	public static Class<? extends LicenseStrategy> licenseClass = LicenseDefaults.strategyClass;

	public static AppType.TYPE appType;

	public static final SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("dd.MM HH:mm");

	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	public static final SimpleDateFormat fileTimestampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	/**
	 * 1000*60*60*24 = 86,400,000, computed in int, which it fits, and then widened to long.
	 */
	public static long oneDayMillis = 1000 * 60 * 60 * 24;

	public static long twoDaysMillis = oneDayMillis * 2;

	public static Class<?> startClass = StartActivity.class;

	public static Class<?> syncReportClass = SyncerReportActivity.class;

	public static final List<String> calendarExtensions = Arrays.asList(".ics", ".ical", ".iCalendar", ".icalendar", ".vcs", ".iCal");

	static {
		// Runs after dateFormat is assigned, because static initialisers run in source order; only
		// dateFormat is set to UTC, while the other formats keep the default zone.
		dateFormat.setTimeZone(TimeZones.getUtcTimeZone());
	}

	public static Class<?> launcherClass = StartActivity.class;

	/**
	 * Matching is case-sensitive against the listed spellings: "a.ics" and "a.iCal" match, but
	 * "a.ICS" does not. Null or empty names return false.
	 */
	public static boolean isCalendarFile(final String name) {
		if (TextUtils.isEmpty(name)) {
			return false;
		}
		for (String extension : calendarExtensions) {
			if (name.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	public static Class<?> fallbackClass = CalDavConnectFragment.class;

	public final static char[] keyChars = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
	public static boolean isIcsOrLater = Build.VERSION.SDK_INT >= 14;
}
