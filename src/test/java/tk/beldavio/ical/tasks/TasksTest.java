package tk.beldavio.ical.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ImportExportTest;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.services.detachedprocessing.DetachedProcessorService;
import tk.beldavio.ical.testing.Host;
import tk.beldavio.ical.testing.Planned;
import tk.beldavio.ical.testing.StartExample;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.backstack.BackStack;
import tk.beldavio.ical.tools.provider.BaseProvider;

/**
 * The task classes as the screens run them, on the app's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    private Context context;
    private StartActivity activity;
    private Fragment fragment;
    private LoadingPanelView panel;
    private AndroidCalendar calendar;
    private File ics;

    @Before
    public void setUp() throws Exception {
        // The provider and calendar permissions must be in place before any calendar is created or
        // the activity is built.
        Host.setUpCalendar();
        context = RuntimeEnvironment.getApplication();
        PreferenceStore.getInstance(context).acceptDisclaimer();
        calendar = ImportExportTest.createCalendar(context, "Calendar");
        // The last two arguments are a text and its replacement, as the malformed-file test uses
        // them; both empty, the resource is copied unchanged.
        ics = ImportExportTest.resourceFile(context, "meetings.ics", "", "");
        activity = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        StartExample.runLooper(20000);
        // The fragment and panel are read only after the looper has run, so they belong to the
        // screen the activity settled on.
        fragment = activity.getCurrentFragment();
        panel = activity.getLoadingView();
    }

    /** What the screens' startProcessing does, then the host's part: it starts the service. */
    private <T extends BaseProgressTask & ProcessTask> void runDetached(T task, Serializable args) throws Exception {
        // The back stack holds just the current fragment's class and is handed to the service
        // along with the task and its arguments.
        BackStack backStack = new BackStack().addFragment(fragment.getClass());
        long id = DetachedProcessorService.startTransmitter(activity, task, backStack, args).getId();
        // Robolectric records startService without running it, so the recorded intent is taken and
        // the service is created and started by hand.
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(DetachedProcessorService.class, intent).create().startCommand(0, 1);
        // The service's transmitter is looked up by id; the loop ends once it no longer exists,
        // and a last idle lets the result reach the screen.
        while (DetachedProcessorService.getTransmitter(id) != null) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** What screens do with startTask: runs until the result is delivered. */
    private void runInForeground(BaseProgressTask task) throws Exception {
        // Polls isRunning only, with no deadline, idling the main looper so the task can deliver
        // its result on it.
        while (task.isRunning()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void importIcs(AndroidCalendar into) {
        // Seeds the calendar directly through InsertProcessor, not through a task, so only the
        // task under test shows a result dialog.
        new InsertProcessor(context, BaseProvider.forResolver(context.getContentResolver()), new CountingProcessListener())
            .importFromAdapter(into, ImportExportTest.fileAdapter(ics), null, new ImportConfiguration(256));
    }

    private int countEvents(AndroidCalendar of) {
        // Counts only rows not marked deleted, so events the provider keeps as deleted rows do not
        // count.
        Cursor cursor = context.getContentResolver().query(EventColumns.CONTENT_URI, null,
            EventColumns.CALENDAR_ID + " = ? AND " + EventColumns.DELETED + " = 0", new String[]{of.getIdAsString()}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The texts of the dialog the task's result callback showed. */
    private String resultDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "no dialog" when nothing is showing, so the prefix checks fail instead of
        // throwing on a null dialog.
        String texts = dialog == null || !dialog.isShowing() ? "no dialog" : StartExample.visibleTexts(dialog.getWindow().getDecorView()).toString();
        return texts;
    }

    @Test
    public void theImportTaskInsertsTheEvents() throws Exception {
        runDetached(new ImportCalendarTask(fragment, panel), ImportCalendarTask.createArguments(
            ImportExportTest.fileAdapter(ics), calendar, new ArrayList<>(), new ImportConfiguration(256), false));
        // meetings.ics holds three events; the visible texts come as a list whose text starts with
        // "[".
        assertEquals(3, countEvents(calendar));
        assertTrue(resultDialog().startsWith("[Import finished"));
    }

    @Test
    public void theExportTaskWritesTheFileAndChecksIt() throws Exception {
        importIcs(calendar);
        File target = new File(context.getFilesDir(), "export.ics");
        ExportTask task = new ExportTask(fragment, panel);
        runDetached(task, ExportTask.buildArgs(ImportExportTest.fileAdapter(target), calendar, new ExportConfiguration(0)));
        // The written file is parsed with ical4j and must hold all three events.
        assertEquals(3, new CalendarBuilder().build(new FileInputStream(target)).getComponents(Component.VEVENT).size());
        // completeSilently gives the task's result without showing it; the export's read-back
        // check must not have failed.
        assertFalse(task.completeSilently().getSuccess().isVerificationFailed());
        assertTrue(resultDialog().startsWith("[Export finished"));
    }

    @Test
    public void theExportTaskWritesGeneratedUidsBackToTheEvents() throws Exception {
        // Events are inserted without a UID, so the export has to generate them; with write-back
        // on, the same UIDs must end up in the provider.
        Planned.insertEvent(calendar, null, "Dentist");
        Planned.insertEvent(calendar, null, "Concert");
        File target = new File(context.getFilesDir(), "export.ics");
        ExportConfiguration configuration = new ExportConfiguration(0);
        configuration.setWriteBackUid(true);
        runDetached(new ExportTask(fragment, panel), ExportTask.buildArgs(ImportExportTest.fileAdapter(target), calendar, configuration));

        Set<String> exported = new TreeSet<>();
        for (Object event : new CalendarBuilder().build(new FileInputStream(target)).getComponents(Component.VEVENT)) {
            exported.add(((VEvent) event).getUid().getValue());
        }
        Set<String> stored = new TreeSet<>();
        // No deleted filter here: every row of the calendar must carry one of the exported UIDs.
        Cursor cursor = context.getContentResolver().query(EventColumns.CONTENT_URI, new String[]{EventColumns.UID_2445},
            EventColumns.CALENDAR_ID + " = ?", new String[]{calendar.getIdAsString()}, null);
        while (cursor.moveToNext()) {
            stored.add(cursor.getString(0));
        }
        cursor.close();
        assertEquals(2, exported.size());
        assertEquals(exported, stored);
    }

    @Test
    public void exportingWithFileRollingKeepsTheBackupsItsRulesKeep() throws Exception {
        importIcs(calendar);
        // A backup of this calendar at noon each day of the first half of 2025, and one of another.
        File folder = new File(context.getFilesDir(), "backups");
        folder.mkdirs();
        // The other calendar's backup is older than all of this calendar's, yet it stays, because
        // only files of the exported calendar are rolled.
        new File(folder, "2025-01-01-12-00-00_Other.ics").createNewFile();
        GregorianCalendar day = new GregorianCalendar(2025, 0, 1, 12, 0, 0);
        // One file per day for the first six months: 181 backups of this calendar, plus the other
        // one.
        for (; day.get(GregorianCalendar.MONTH) < 6; day.add(GregorianCalendar.DAY_OF_MONTH, 1)) {
            new File(folder, Constants.fileTimestampFormat.format(day.getTime()) + "_Calendar.ics").createNewFile();
        }
        // The "[autotimestamp]" name part lets the file roller name the new export by time; the
        // adapter is a plain file target without credentials.
        CredentialInputAdapter adapter = new CredentialInputAdapter(
            new Resource(Uri.parse("file://" + folder + "/[autotimestamp]")), null, null, CredentialInputAdapter.TYPE.FILE);
        adapter.setFileRollerEnabled(true);
        runDetached(new ExportTask(fragment, panel), ExportTask.buildArgs(adapter, calendar, new ExportConfiguration(0)));

        List<String> kept = new ArrayList<>();
        for (String name : folder.list()) {
            // The first 10 characters are the date part of each name, so the other calendar's file
            // and the new export compare by date alone.
            kept.add(name.substring(0, 10));
        }
        Collections.sort(kept);
        // The new export and the 4 newest, 7 more days, the ends of 4 more weeks (Saturdays: weeks start on
        // Sunday in en-US), the ends of 4 more months.
        assertEquals("[2025-01-01, 2025-01-31, 2025-02-28, 2025-03-31, 2025-04-30, 2025-05-24, 2025-05-31, 2025-06-07, "
            + "2025-06-14, 2025-06-20, 2025-06-21, 2025-06-22, 2025-06-23, 2025-06-24, 2025-06-25, 2025-06-26, "
            + "2025-06-27, 2025-06-28, 2025-06-29, 2025-06-30, " + Constants.fileTimestampFormat.format(new Date()).substring(0, 10)
            + "]", kept.toString());
        // Of the 181 old backups, 4 + 7 + 4 + 4 = 19 are kept and 162 removed, which the dialog
        // reports.
        assertTrue(resultDialog().contains("162 old backups removed."));
    }

    @Test
    public void exportingDeletedEventsIsRefusedUnpaid() throws Exception {
        // No purchase is made in this test, so the deleted-events option is refused and no file is
        // written.
        importIcs(calendar);
        File target = new File(context.getFilesDir(), "export.ics");
        ExportConfiguration configuration = new ExportConfiguration(0);
        configuration.setExportDeletedEvents(true);
        runDetached(new ExportTask(fragment, panel), ExportTask.buildArgs(ImportExportTest.fileAdapter(target), calendar, configuration));
        assertFalse(target.exists());
        assertTrue(resultDialog().contains("This needs the premium version."));
    }

    @Test
    public void theTransferTaskCopiesAndEmptiesTheSource() throws Exception {
        importIcs(calendar);
        AndroidCalendar target = ImportExportTest.createCalendar(context, "Target");
        ExportConfiguration configuration = new ExportConfiguration(0);
        // With purge after transfer set, the source is emptied once the three events are copied
        // into the target.
        configuration.setPurgeCalendarAfterTransfer(true);
        runDetached(new TransferTask(fragment, panel), TransferTask.createParams(calendar, target, null,
            new ImportConfiguration(256), configuration));
        assertEquals(3, countEvents(target));
        assertEquals(0, countEvents(calendar));
        assertTrue(resultDialog().contains("3 events deleted from the source calendar."));
    }

    @Test
    public void thePurgeTaskEmptiesTheCalendar() throws Exception {
        importIcs(calendar);
        runDetached(new PurgeTask(fragment, panel), PurgeTask.toSerializable(calendar));
        assertEquals(0, countEvents(calendar));
        assertTrue(resultDialog().contains("3 events deleted."));
    }

    @Test
    public void theDeleteAndReimportTaskRemovesTheEarlierImport() throws Exception {
        // The calendar first gets the same file imported, so the task finds the earlier import's
        // events to delete.
        importIcs(calendar);
        runDetached(new DeleteAndReimportTask(fragment, panel), DeleteAndReimportTask.createArguments(
            ImportExportTest.fileAdapter(ics), calendar, new ImportConfiguration(256)));
        // Afterwards the calendar holds none of the file's three events, and the dialog opens with
        // the deletion message.
        assertEquals(0, countEvents(calendar));
        assertTrue(resultDialog().startsWith("[Events deleted"));
    }

    @Test
    public void theDeleteCalendarTaskRemovesTheCalendar() throws Exception {
        // This task takes the activity instead of a fragment, and is started directly and polled,
        // not sent to the service.
        DeleteCalendarTask task = new DeleteCalendarTask(activity, panel);
        task.startTask(calendar);
        runInForeground(task);
        assertNull(CalendarTools.loadCalendarById(context, calendar.getId()));
        assertTrue(resultDialog().contains("The calendar was deleted."));
    }

    @Test
    public void theCalendarLoadTaskReportsAMalformedFileAsItsError() throws Exception {
        // One SUMMARY line is swapped for a DTSTART that is not in iCalendar's date form, so the
        // load must fail on parsing.
        File broken = ImportExportTest.resourceFile(context, "meetings.ics", "SUMMARY:Weekly meeting\n", "DTSTART:2026-01-05\n");
        CalendarLoadTask task = new CalendarLoadTask(fragment, panel, new ImportConfiguration(256));
        task.startTask(ImportExportTest.fileAdapter(broken));
        runInForeground(task);
        // The error text names the file line the parser rejected.
        assertTrue(resultDialog().contains("Error in line 10"));
    }
}
