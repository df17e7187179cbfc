/*
 * Drives the planned-operation screens of StartActivity through the Screens helper: it taps views
 * by id, waits for fragments and answers dialogs. Results are then checked in the Database. Each
 * tap that changes screen is followed by waitFor on the next fragment, so the lookups that follow
 * find that fragment's views. The @After hook calls Screens.close after every test. toggleOption
 * saves a schedule, opens its detail, flips one option box and reads the stored schedule back.
 */
package tk.beldavio.ical.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.dashboard.InputFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.testing.Screens;
import tk.beldavio.ical.views.io.InternetFavoriteView;
import tk.beldavio.icalimportexport.R;

/**
 * The three planned-operation lists create their operations through the source screens and
 * their create screens; the detail of one runs it now, edits, deletes it and stores its options.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleScreensTest {

    @After
    public void close() {
        Screens.close();
    }

    /**
     * Reads the database rather than the list view, so the tests check what was actually stored.
     */
    private static List<Schedule> saved(StartActivity activity, Schedule.TYPE type) throws Exception {
        return Database.getInstance(activity).getSchedules(type, true);
    }

    private static void openFirstItem(StartActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.fragment_schedule_overview_listview);
        // performItemClick needs the row's view, so getView builds the first row before clicking
        // it, and the detail fragment is then awaited.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Screens.waitFor(activity, ScheduleDetailFragment.class);
    }

    /**
     * The view id picks which InternetFavoriteView gets an adapter for a file under the app's
     * files dir.
     */
    private static void setTarget(StartActivity activity, int view, String file) {
        ((InternetFavoriteView) activity.findViewById(view))
            .setBasicInputAdapter(CredentialInputAdapter.fromUri(Uri.fromFile(new File(activity.getFilesDir(), file))));
    }

    @Test
    public void aPlannedImportIsCreatedRunEditedAndDeleted() throws Exception {
        StartActivity activity = Screens.start("Home");
        Screens.tap(activity, R.id.fragment_dashboard_planned_import);
        Screens.waitFor(activity, ImportFragment.class);
        // A dialog shows on entering the list, and it is dismissed before create is tapped.
        Screens.dismissDialog();
        Screens.tap(activity, R.id.fragment_schedule_overview_create);
        Screens.waitFor(activity, InputFragment.class);
        ((InternetFavoriteView) activity.findViewById(R.id.fragment_input_group_internet))
            .setBasicInputAdapter(Screens.icsFile("planned", "Dentist"));
        Screens.tap(activity, R.id.fragment_input_ok);
        Screens.waitFor(activity, FinishImportFragment.class);
        Screens.tap(activity, R.id.fragment_finish_import_schedule_save_button);
        // Without a tag.
        Screens.press(DialogInterface.BUTTON_NEGATIVE);

        Screens.waitFor(activity, ImportFragment.class);
        // Exactly one planned import must be stored after the save.
        assertEquals(1, saved(activity, Schedule.TYPE.IMPORT).size());
        openFirstItem(activity);
        Screens.dismissDialog();
        Screens.tap(activity, R.id.fragment_schedule_detail_run);
        // The run tap starts a service, which runStartedService carries out before the checks that
        // follow.
        Screens.runStartedService(activity);
        // The run must add the single Dentist event and one entry to the recent list.
        assertEquals("[Dentist]", Screens.eventTitles(activity).toString());
        assertEquals(1, ((ListView) activity.findViewById(R.id.fragment_schedule_detail_recent_list)).getAdapter().getCount());

        Screens.tap(activity, R.id.fragment_schedule_detail_edit);
        Screens.waitFor(activity, FinishImportFragment.class);
        // Editing reopens the finish screen with its source section shown.
        assertTrue(activity.findViewById(R.id.fragment_finish_import_source).isShown());
        Screens.back(activity);
        Screens.waitFor(activity, ScheduleDetailFragment.class);

        Screens.tap(activity, R.id.fragment_schedule_detail_delete);
        // The positive button confirms the delete; afterwards no import is stored and the
        // empty-list view is shown.
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Screens.waitFor(activity, ImportFragment.class);
        assertTrue(saved(activity, Schedule.TYPE.IMPORT).isEmpty());
        assertTrue(activity.findViewById(R.id.fragment_schedule_overview_emptylist).isShown());
    }

    @Test
    public void plannedExportAndTransferAreCreatedThroughTheirScreens() throws Exception {
        // Two calendars are needed because the transfer below must have different source and
        // destination calendars.
        StartActivity activity = Screens.start("Home", "Work");
        Screens.tap(activity, R.id.fragment_dashboard_planned_export);
        Screens.waitFor(activity, ExportFragment.class);
        Screens.dismissDialog();
        Screens.tap(activity, R.id.fragment_schedule_overview_create);
        // The list and the create screen share the simple name ExportFragment, so the create
        // screen's class is written in full.
        Screens.waitFor(activity, tk.beldavio.ical.dashboard.ExportFragment.class);
        setTarget(activity, R.id.fragment_export_input_view, "planned.ics");
        Screens.tap(activity, R.id.fragment_export_startbackup);
        Screens.waitFor(activity, ScheduleExportFragment.class);
        Screens.tap(activity, R.id.fragment_finish_import_schedule_save_button);
        Screens.waitFor(activity, ExportFragment.class);
        List<Schedule> exports = saved(activity, Schedule.TYPE.EXPORT);
        assertEquals(1, exports.size());
        // The stored adapter must point to the chosen target file.
        assertTrue(exports.get(0).getAdapter().getUrl().toString().endsWith("planned.ics"));

        Screens.back(activity);
        Screens.tap(activity, R.id.fragment_dashboard_planned_transfer);
        Screens.waitFor(activity, TransferFragment.class);
        Screens.dismissDialog();
        Screens.tap(activity, R.id.fragment_schedule_overview_create);
        Screens.waitFor(activity, tk.beldavio.ical.fragments.extras.TransferFragment.class);
        Screens.tap(activity, R.id.fragment_transfer_start);
        Screens.waitFor(activity, FinishTransferFragment.class);
        Screens.tap(activity, R.id.fragment_finish_import_schedule_save_button);
        Screens.waitFor(activity, TransferFragment.class);
        List<Schedule> transfers = saved(activity, Schedule.TYPE.TRANSFER);
        assertEquals(1, transfers.size());
        // The transfer's source and destination calendar ids must differ.
        assertFalse(transfers.get(0).getCalendarId() == transfers.get(0).getDestinationCalendarId());
    }

    /** The check boxes of the options dialog, in order. */
    private static List<CheckBox> options() {
        // Walks the dialog's whole view tree depth-first, so the boxes come out in layout order.
        List<CheckBox> boxes = new ArrayList<>();
        collect(Screens.dialog().getWindow().getDecorView(), boxes);
        return boxes;
    }

    private static void collect(View view, List<CheckBox> boxes) {
        // A CheckBox is collected and not searched further; a ViewGroup is searched child by
        // child; other views are ignored.
        if (view instanceof CheckBox) {
            boxes.add((CheckBox) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), boxes);
            }
        }
    }

    private static Schedule toggleOption(StartActivity activity, Schedule schedule, int item, int items) throws Exception {
        // Saved first, so the detail screen can load it and getSchedule can read back the toggled
        // result.
        Database.getInstance(activity).save(schedule);
        activity.startFragment(ScheduleDetailFragment.class,
            ScheduleDetailFragment.createScheduleArguments(activity.getBaseCalendar(), schedule), 0, true);
        Screens.waitFor(activity, ScheduleDetailFragment.class);
        Screens.dismissDialog();
        Screens.tap(activity, R.id.fragment_schedule_detail_settings);
        // items is the number of option boxes that the dialog for this schedule's type shows, 4
        // for an import and 3 for an export.
        assertEquals(items, options().size());
        options().get(item).performClick();
        // The neutral button closes the options dialog, and back leaves the detail before the
        // schedule is read again.
        Screens.press(DialogInterface.BUTTON_NEUTRAL);
        Screens.back(activity);
        return Database.getInstance(activity).getSchedule(schedule.getId());
    }

    @Test
    public void theOptionsOfAPlannedOperationAreStoredAsTheirOwnBits() throws Exception {
        StartActivity activity = Screens.start("Home");
        // All four option flags start false, so any flag found true afterwards came from the
        // toggle.
        Schedule importing = new Schedule(false, false, false, false);
        importing.setType(Schedule.TYPE.IMPORT);
        importing.setCalendarId(activity.getBaseCalendar().getId());
        importing.setAdapter(Screens.icsFile("options", "Dentist"));
        Schedule exporting = new Schedule(false, false, false, false);
        exporting.setType(Schedule.TYPE.EXPORT);
        exporting.setCalendarId(activity.getBaseCalendar().getId());
        exporting.setAdapter(Screens.icsFile("options", "Dentist"));

        // Import: notify always, on errors, ignore a missing source, keep results.
        Schedule ignore404 = toggleOption(activity, importing, 2, 4);
        assertTrue(ignore404.isOptionFour());
        assertFalse(ignore404.isOptionEight());
        // Export: notify always, on errors, keep results.
        Schedule keepResults = toggleOption(activity, exporting, 2, 3);
        assertTrue(keepResults.isOptionEight());
        assertFalse(keepResults.isOptionFour());
        // Storing the options must keep the schedule's adapter.
        assertNotNull(keepResults.getAdapter());
    }
}
