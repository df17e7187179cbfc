/*
 * Drives the dashboard's export and transfer screens end to end under Robolectric. Each test
 * starts the activity with two calendar names and imports Dentist and Concert into the base
 * calendar. It then taps through to the screen under test and runs the service that screen
 * started, so the work is finished before the file or the calendars are read. Screens.close runs
 * after every test so no activity or screen state reaches the next one.
 */
package tk.beldavio.ical.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.fragments.extras.TransferFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.testing.Screens;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.ical.views.io.InternetFavoriteView;
import tk.beldavio.icalimportexport.R;

/**
 * The export screen writes the active calendar to the chosen file, the transfer screen
 * copies the first calendar's events into the second.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTransferScreensTest {

    @After
    public void close() {
        Screens.close();
    }

    private static StartActivity startWithEvents() throws Exception {
        StartActivity activity = Screens.start("Home", "Work");
        // The import goes straight through InsertProcessor rather than through the screens, so
        // both tests begin with the two events already in the base calendar.
        new InsertProcessor(activity, BaseProvider.forResolver(activity.getContentResolver()), new CountingProcessListener())
            .importFromAdapter(activity.getBaseCalendar(), Screens.icsFile("agenda", "Dentist", "Concert"), null,
                new ImportConfiguration(256));
        return activity;
    }

    @Test
    public void theExportScreenWritesTheActiveCalendarToTheFile() throws Exception {
        StartActivity activity = startWithEvents();
        Screens.tap(activity, R.id.fragment_dashboard_export);
        Screens.waitFor(activity, ExportFragment.class);
        // The target sits in the app's own files directory, so plain java.nio file reads can check
        // it after the export.
        File file = new File(activity.getFilesDir(), "exported.ics");
        ((InternetFavoriteView) activity.findViewById(R.id.fragment_export_input_view))
            .setBasicInputAdapter(CredentialInputAdapter.fromUri(Uri.fromFile(file)));
        Screens.tap(activity, R.id.fragment_export_startbackup);
        // Tapping start only launches the export service, and running it here makes the write
        // happen before the file is read back.
        Screens.runStartedService(activity);

        String exported = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The whole exported text is the assertion message, so a failure shows exactly what was
        // written.
        assertTrue(exported, exported.contains("SUMMARY:Dentist") && exported.contains("SUMMARY:Concert"));
    }

    @Test
    public void theTransferScreenCopiesTheEventsIntoTheOtherCalendar() throws Exception {
        StartActivity activity = startWithEvents();
        Screens.tap(activity, R.id.fragment_dashboard_transfer);
        Screens.waitFor(activity, TransferFragment.class);
        Screens.tap(activity, R.id.fragment_transfer_start);
        Screens.runStartedService(activity);

        // Each title appears twice because the originals stay in the first calendar and the
        // transfer added one copy of each to the second.
        assertEquals("[Concert, Concert, Dentist, Dentist]", Screens.eventTitles(activity).toString());
    }
}
