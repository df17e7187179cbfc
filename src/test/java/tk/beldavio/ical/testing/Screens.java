package tk.beldavio.ical.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.dashboard.DashboardFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.ImportExportTest;
import tk.beldavio.ical.services.detachedprocessing.DetachedProcessorService;

/**
 * Drives StartActivity's screens as a user does: starts the app past the disclaimer with the given
 * local calendars (the first one active), taps views and dialog buttons, goes back, and lets the
 * main looper's clock run so delayed navigation and background tasks finish.
 */
public final class Screens {
    private static ActivityController<StartActivity> started;

    private Screens() {
    }

    /**
     * Ends the started activity, so the app's singletons let go of it, and forgets the database and
     * preferences of this test's app before the next test.
     */
    public static void close() {
        if (started != null) {
            started.pause().stop().destroy();
            started = null;
        }
        ReflectionHelpers.setStaticField(Database.class, "instance", null);
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
    }

    public static StartActivity start(String... calendars) {
        StartExample.setUpHost();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore.getInstance(context).acceptDisclaimer();
        for (int i = 0; i < calendars.length; i++) {
            AndroidCalendar calendar = ImportExportTest.createCalendar(context, calendars[i]);
            if (i == 0) {
                PreferenceStore.getInstance(context).setCalendarId(calendar.getId());
            }
        }
        started = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        StartActivity activity = started.get();
        waitFor(activity, DashboardFragment.class);
        return activity;
    }

    /** Runs the main looper, its clock included, until the app has been quiet for a while. */
    public static void settle() {
        int quiet = 0;
        for (int i = 0; i < 300 && quiet < 8; i++) {
            boolean idle = Shadows.shadowOf(Looper.getMainLooper()).isIdle();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until the screen shown in the content area is of the given class, and returns it. */
    public static <T extends Fragment> T waitFor(StartActivity activity, Class<T> screen) {
        for (int i = 0; i < 20 && !screen.isInstance(activity.getCurrentFragment()); i++) {
            settle();
        }
        Fragment current = activity.getCurrentFragment();
        assertTrue(screen.getSimpleName() + " expected, shown: " + current, screen.isInstance(current));
        return screen.cast(current);
    }

    public static void tap(StartActivity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        settle();
    }

    /** Pauses and resumes the activity, as when a window of another app covers it for a moment. */
    public static void pauseAndResume() {
        started.pause().resume();
        settle();
    }

    public static void back(StartActivity activity) {
        activity.onBackPressed();
        settle();
    }

    /** The dialog on screen, or null. */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    public static void dismissDialog() {
        if (dialog() != null) {
            dialog().dismiss();
            settle();
        }
    }

    public static void press(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    /** The host's part when a screen starts its detached work: it starts the service and waits for the end. */
    public static void runStartedService(StartActivity activity) {
        Intent service = Shadows.shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(DetachedProcessorService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(DetachedProcessorService.class, service).create().startCommand(0, 1);
        while (DetachedProcessorService.getTransmitter(service.getLongExtra("ID", 0)) != null) {
            settle();
        }
        settle();
    }

    /** Titles of the events in the calendars, sorted. */
    public static List<String> eventTitles(Context context) {
        List<String> titles = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
            new String[]{CalendarContract.Events.TITLE}, CalendarContract.Events.DELETED + " = 0", null, CalendarContract.Events.TITLE);
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(0));
        }
        cursor.close();
        return titles;
    }

    /** A local .ics file with one UTC event per summary, as an input adapter. */
    public static CredentialInputAdapter icsFile(String name, String... summaries) throws Exception {
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//t//EN\r\n");
        for (int i = 0; i < summaries.length; i++) {
            ics.append("BEGIN:VEVENT\r\nUID:").append(name).append(i).append("\r\nDTSTAMP:20261201T090000Z\r\n")
                .append("DTSTART:2026122").append(i).append("T100000Z\r\nSUMMARY:").append(summaries[i])
                .append("\r\nEND:VEVENT\r\n");
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".ics");
        FileOutputStream out = new FileOutputStream(file);
        out.write(ics.append("END:VCALENDAR\r\n").toString().getBytes("UTF-8"));
        out.close();
        return CredentialInputAdapter.fromUri(Uri.fromFile(file));
    }
}
