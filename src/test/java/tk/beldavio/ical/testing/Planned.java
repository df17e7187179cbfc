/*
 * Builds test state on the Robolectric application. freshStart comes first in a test: it replaces
 * the database and preference singletons, sets up the host calendar and permissions, and leaves
 * the store unpaid. createCalendar's calendars feed insertEvent, countEvents and newSchedule.
 * writeIcs writes a file that fileAdapter wraps as the input of a schedule, and newSchedule saves
 * that schedule through Database. idle lets the main looper run the work the app posts.
 */
package tk.beldavio.ical.testing;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.licensing.standin.Store;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.ical.views.network.NetworkTypeWidget;

/**
 * Fixtures of the planned-operation, widget and start-time tests: a fresh process per test, local
 * calendars, events, .ics files and schedules.
 */
public final class Planned {

    /**
     * Static helpers only; never instantiated.
     */
    private Planned() {
    }

    /**
     * The app's singletons outlive a test in one JVM: drop them, so each test starts like a fresh
     * process; set up the host, grant what a user grants and get past the disclaimer; store unpaid.
     */
    public static Application freshStart() {
        // With the static instances null, the next getInstance call builds new ones bound to this
        // test's application.
        ReflectionHelpers.setStaticField(Database.class, "instance", null);
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
        LicenseController.reset();
        Store.setPremiumPurchased(false);
        Host.setUpCalendar();
        Host.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_COARSE_LOCATION);
        Application app = RuntimeEnvironment.getApplication();
        // This getInstance call creates the fresh preference store after the reset above.
        PreferenceStore.getInstance(app).acceptDisclaimer();
        return app;
    }

    public static void idle() throws InterruptedException {
        // Twenty rounds of running main-looper tasks due now, with a 50 ms pause after each, give
        // background threads about a second to post their results; the next round runs those
        // results.
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    public static AndroidCalendar createCalendar(String name) {
        Application app = RuntimeEnvironment.getApplication();
        // create returns the inserted row's Uri; its last segment is the new id, and the calendar
        // is loaded back so the caller gets the stored values.
        Uri uri = new AndroidCalendar.AndroidCalendarBuilder().setName(name).setDisplayName(name)
            .create(BaseProvider.forResolver(app.getContentResolver()));
        return CalendarTools.loadCalendarById(app, Long.parseLong(uri.getLastPathSegment()));
    }

    public static void insertEvent(AndroidCalendar calendar, String uid, String title) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendar.getId());
        values.put(CalendarContract.Events.UID_2445, uid);
        values.put(CalendarContract.Events.TITLE, title);
        // End minus start is 3,600,000 ms, so each event lasts one hour in UTC.
        values.put(CalendarContract.Events.DTSTART, 1718013600000L);
        values.put(CalendarContract.Events.DTEND, 1718017200000L);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    public static int countEvents(AndroidCalendar calendar) {
        // Rows flagged DELETED are left out, so an event the app removed no longer counts.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
            null, CalendarContract.Events.CALENDAR_ID + "=? AND " + CalendarContract.Events.DELETED + "=0",
            new String[]{String.valueOf(calendar.getId())}, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * An .ics file in the app's files with one event per uid.
     */
    public static File writeIcs(String name, String... uids) throws Exception {
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n");
        // The day starts at 10 and grows by one per uid: uids "a" and "b" get days 10 and 11, each
        // from 10:00 to 11:00 UTC.
        int day = 10;
        for (String uid : uids) {
            // Each line ends with CRLF, as iCalendar requires.
            ics.append("BEGIN:VEVENT\r\nUID:").append(uid).append("\r\nDTSTAMP:20240101T000000Z\r\nDTSTART:202406")
                .append(day).append("T100000Z\r\nDTEND:202406").append(day++).append("T110000Z\r\nSUMMARY:Event ")
                .append(uid).append("\r\nEND:VEVENT\r\n");
        }
        ics.append("END:VCALENDAR\r\n");
        // The file goes in the app's files dir; a second call with the same name overwrites it.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(ics.toString().getBytes("UTF-8"));
        out.close();
        return file;
    }

    public static CredentialInputAdapter fileAdapter(File file) {
        return CredentialInputAdapter.fromUri(Uri.fromFile(file));
    }

    /**
     * A stored schedule that notifies always and on errors, hourly, with no network needed.
     */
    public static Schedule newSchedule(Schedule.TYPE type, AndroidCalendar calendar, CredentialInputAdapter adapter)
        throws Exception {
        Schedule schedule = new Schedule(true, true, false, false);
        schedule.setType(type);
        schedule.setCalendarId(calendar.getId());
        schedule.setAdapter(adapter);
        schedule.setConfiguration(new ImportConfiguration());
        schedule.setExportConfiguration(new ExportConfiguration(0));
        // 60 * 60 * 1000 = 3,600,000 ms, one hour.
        schedule.setInterval(Interval.ofPeriod(60 * 60 * 1000));
        schedule.setNetworkType(NetworkTypeWidget.NETWORK_TYPE.NONE);
        // Returns what Database.save returns, so tests work with the stored schedule.
        return Database.getInstance(RuntimeEnvironment.getApplication()).save(schedule);
    }
}
