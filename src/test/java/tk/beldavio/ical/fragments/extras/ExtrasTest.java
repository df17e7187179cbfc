/*
 * Checks that the extras screen enables archive and purge only after the premium purchase. When
 * paid, archive writes the events that ended before the chosen date to a file and deletes them
 * from the calendar, and purge empties the calendar. The purchase flag in Store and the
 * LicenseController hold static state, so close resets both after each test to keep one test's
 * purchase from reaching the next.
 */
package tk.beldavio.ical.fragments.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.DatePicker;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.archive.ArchiveFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.licensing.standin.Store;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ImportExportTest;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.testing.Screens;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.ical.views.io.InternetFavoriteView;
import tk.beldavio.icalimportexport.R;

/**
 * Archive and purge open from the extras screen only for a paid licence, and run there.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    @After
    public void close() {
        Screens.close();
        Store.setPremiumPurchased(false);
        LicenseController.reset();
    }

    @Test
    public void unpaidArchiveAndPurgeAreRefused() {
        StartActivity activity = Screens.start("Home");
        Screens.tap(activity, R.id.fragment_dashboard_extras);
        Screens.waitFor(activity, ExtrasFragment.class);
        // The dialog shown when the unpaid screen opens is dismissed before both buttons are
        // checked as disabled.
        Screens.dismissDialog();

        assertFalse(activity.findViewById(R.id.fragment_extras_purge).isEnabled());
        assertFalse(activity.findViewById(R.id.fragment_extras_archive).isEnabled());
    }

    @Test
    public void paidArchiveMovesTheOlderEventsToTheFileAndPurgeEmptiesTheCalendar() throws Exception {
        // The purchase is set before the activity starts, so it is in place when the screens are
        // built.
        Store.setPremiumPurchased(true);
        StartActivity activity = Screens.start("Home");
        new InsertProcessor(activity, BaseProvider.forResolver(activity.getContentResolver()), new CountingProcessListener())
            .importFromAdapter(activity.getBaseCalendar(), Screens.icsFile("agenda", "Dentist", "Concert", "Party"), null,
                new ImportConfiguration(256));
        // A course that began before the date and meets again after it.
        File course = new File(activity.getFilesDir(), "course.ics");
        // Raw iCalendar text with CRLF line ends: one event whose first meeting is before the
        // archive date, plus an RDATE meeting after it, so the event has not wholly ended.
        Files.write(course.toPath(), ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//t//EN\r\nBEGIN:VEVENT\r\nUID:course\r\n"
            + "DTSTAMP:20261201T090000Z\r\nDTSTART:20261201T100000Z\r\nDTEND:20261201T110000Z\r\n"
            + "RDATE:20270105T100000Z\r\nSUMMARY:Course\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes("UTF-8"));
        new InsertProcessor(activity, BaseProvider.forResolver(activity.getContentResolver()), new CountingProcessListener())
            .importFromAdapter(activity.getBaseCalendar(), ImportExportTest.fileAdapter(course), null,
                new ImportConfiguration(256));
        Screens.tap(activity, R.id.fragment_dashboard_extras);
        Screens.waitFor(activity, ExtrasFragment.class);
        assertTrue(activity.findViewById(R.id.fragment_extras_archive).isEnabled());

        Screens.tap(activity, R.id.fragment_extras_archive);
        Screens.waitFor(activity, ArchiveFragment.class);
        File archive = new File(activity.getFilesDir(), "archive.ics");
        ((InternetFavoriteView) activity.findViewById(R.id.fragment_archive_input_view))
            .setBasicInputAdapter(CredentialInputAdapter.fromUri(android.net.Uri.fromFile(archive)));
        // Events that ended before 21 December 2026.
        ((DatePicker) activity.findViewById(R.id.fragment_archive_datepicker)).updateDate(2026, 11, 21);
        // DatePicker months count from zero, so the 11 passed above selects the twelfth month.
        Screens.tap(activity, R.id.fragment_archive_start);
        // This run performs the export to the archive file, and the summary and delete dialogs
        // follow it.
        Screens.runStartedService(activity);
        // OK on the export summary, then "delete" twice.
        Screens.press(DialogInterface.BUTTON_NEUTRAL);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // The second run deletes the archived events from the calendar.
        Screens.runStartedService(activity);
        String archived = new String(Files.readAllBytes(archive.toPath()), "UTF-8");
        // Only Dentist had ended by the date; Concert and Party stay, and Course stays because of
        // its later meeting.
        assertTrue(archived, archived.contains("SUMMARY:Dentist") && !archived.contains("Concert") && !archived.contains("Course"));
        assertEquals("[Concert, Course, Party]", Screens.eventTitles(activity).toString());

        // Back returns to the extras screen, where purge then clears the three remaining events
        // after its confirmation.
        Screens.back(activity);
        Screens.waitFor(activity, ExtrasFragment.class);
        Screens.tap(activity, R.id.fragment_extras_purge);
        Screens.waitFor(activity, PurgeFragment.class);
        Screens.tap(activity, R.id.fragment_purge_start);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Screens.runStartedService(activity);
        assertEquals("[]", Screens.eventTitles(activity).toString());
    }
}
