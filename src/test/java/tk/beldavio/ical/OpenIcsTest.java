/*
 * Covers both outcomes of an ACTION_VIEW hand-over. A readable .ics file goes through calendar
 * choice, the insert screen and the detached import service until its event is in the calendar
 * provider. An unreadable one leaves an error dialog whose dismissal returns to a usable
 * dashboard.
 */
package tk.beldavio.ical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import tk.beldavio.ical.dashboard.InsertFragment;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.services.detachedprocessing.DetachedProcessorService;
import tk.beldavio.ical.testing.StartExample;
import tk.beldavio.icalimportexport.R;

/**
 * An .ics file that another app hands over opens the import screen with that file.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenIcsTest {

    @Test
    public void anIcsHandedOverOpensTheImportScreenWithThatFile() throws Exception {
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).acceptDisclaimer();
        File ics = new File(RuntimeEnvironment.getApplication().getFilesDir(), "handed.ics");
        FileOutputStream out = new FileOutputStream(ics);
        // A minimal iCalendar object with one event, its lines ending in CRLF as the iCalendar
        // format requires; its SUMMARY is the title looked for at the end.
        out.write(("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//t//EN\r\nBEGIN:VEVENT\r\nUID:u1\r\n"
            + "DTSTAMP:20261201T090000Z\r\nDTSTART:20261220T100000Z\r\nSUMMARY:Handed over\r\nEND:VEVENT\r\n"
            + "END:VCALENDAR\r\n").getBytes("UTF-8"));
        out.close();
        StartExample.setUpHost();
        // One local calendar is created, so the chooser must list exactly one entry to pick.
        new AndroidCalendar.AndroidCalendarBuilder().setDisplayName("Work").setName("work").setLocal(true)
            .create(RuntimeEnvironment.getApplication());

        StartActivity activity = StartActivityTest.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(ics)));
        // Without a chosen calendar the app asks for one first; the user picks "Work".
        ListView calendars = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_calendars_listview);
        assertEquals(1, calendars.getAdapter().getCount());
        // Clicking the first row with its adapter view and id goes through the list's item click
        // listener, as a user's tap would.
        calendars.performItemClick(calendars.getAdapter().getView(0, null, calendars), 0, calendars.getAdapter().getItemId(0));
        StartExample.runLooper(20000);
        assertTrue(String.valueOf(activity.getCurrentFragment()), activity.getCurrentFragment() instanceof InsertFragment);

        activity.findViewById(R.id.fragment_insert_startinserting).performClick();
        StartExample.runLooper(5000);
        // The import runs detached in the app's service, which the host starts.
        Intent service = Shadows.shadowOf(activity.getApplication()).getNextStartedService();
        // Robolectric records a started service instead of running it, so the service is built
        // here from the recorded Intent and given one start command with flags 0 and start id 1.
        Robolectric.buildService(DetachedProcessorService.class, service).create().startCommand(0, 1);
        StartExample.runLooper(20000);

        // Only the title column is read, and the first row must be the handed-over event.
        Cursor events = activity.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
            new String[]{CalendarContract.Events.TITLE}, null, null, null);
        assertTrue(events.moveToFirst());
        assertEquals("Handed over", events.getString(0));
        events.close();
        assertTrue(StartActivityTest.dialogTexts().contains("Import finished"));
    }

    @Test
    public void anUnreadableIcsIsReportedAndTheDashboardStaysUsable() throws Exception {
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).acceptDisclaimer();
        // The content behind this Uri cannot be read in the test, so an error dialog is expected.
        StartActivity activity = StartActivityTest.start(new Intent(Intent.ACTION_VIEW,
            Uri.parse("content://com.example.mail.attachments/42/invite.ics")));
        assertTrue(StartActivityTest.dialogTexts().toString(), StartActivityTest.dialogTexts().contains("Error"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartExample.runLooper(5000);
        // After the dismissal no dialog may still be showing, the loading view must be hidden
        // again, and the dashboard text must be visible.
        assertTrue(StartActivityTest.dialogTexts().isEmpty());
        assertEquals(View.INVISIBLE, activity.getLoadingView().getVisibility());
        assertTrue(StartExample.visibleTexts(activity.getWindow().getDecorView()).contains("Planned import"));
    }
}
