package tk.beldavio.ical.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Component;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.StartActivity;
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
import tk.beldavio.ical.testing.StartExample;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.backstack.BackStack;
import tk.beldavio.ical.tools.provider.BaseProvider;

/**
 * J3, J9, J11, J15, J16, J18, J19: the task classes as the screens run them, on the app's screen.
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
        Host.setUpCalendar();
        context = RuntimeEnvironment.getApplication();
        PreferenceStore.getInstance(context).clearAboutAccepted();
        calendar = ImportExportTest.createCalendar(context, "Calendar");
        ics = ImportExportTest.resourceFile(context, "meetings.ics", "", "");
        activity = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        StartExample.runLooper(20000);
        fragment = activity.getCurrentFragment();
        panel = activity.getLoadingView();
    }

    /** What the screens' startProcessing does, then the host's part: it starts the service. */
    private <T extends BaseProgressTask & ProcessTask> void runDetached(T task, Serializable args) throws Exception {
        BackStack backStack = new BackStack().addFragment(fragment.getClass());
        long id = DetachedProcessorService.startTransmitter(activity, task, backStack, args).getId();
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(DetachedProcessorService.class, intent).create().startCommand(0, 1);
        while (DetachedProcessorService.getTransmitter(id) != null) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** What screens do with startTask: runs until the result is delivered. */
    private void runInForeground(BaseProgressTask task) throws Exception {
        while (task.isRunning()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void importIcs(AndroidCalendar into) {
        new InsertProcessor(context, BaseProvider.forResolver(context.getContentResolver()), new CountingProcessListener())
            .importFromAdapter(into, ImportExportTest.fileAdapter(ics), null, new ImportConfiguration(256));
    }

    private int countEvents(AndroidCalendar of) {
        Cursor cursor = context.getContentResolver().query(EventColumns.CONTENT_URI, null,
            EventColumns.CALENDAR_ID + " = ? AND " + EventColumns.DELETED + " = 0", new String[]{of.getIdAsString()}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The texts of the dialog the task's result callback showed. */
    private String resultDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String texts = dialog == null || !dialog.isShowing() ? "no dialog" : StartExample.visibleTexts(dialog.getWindow().getDecorView()).toString();
        return texts;
    }

    @Test
    public void theImportTaskInsertsTheEvents() throws Exception {
        runDetached(new ImportCalendarTask(fragment, panel), ImportCalendarTask.createArguments(
            ImportExportTest.fileAdapter(ics), calendar, new ArrayList<>(), new ImportConfiguration(256), false));
        assertEquals(3, countEvents(calendar));
        assertTrue(resultDialog().startsWith("[Import finished"));
    }

    @Test
    public void theExportTaskWritesTheFileAndChecksIt() throws Exception {
        importIcs(calendar);
        File target = new File(context.getFilesDir(), "export.ics");
        ExportTask task = new ExportTask(fragment, panel);
        runDetached(task, ExportTask.buildArgs(ImportExportTest.fileAdapter(target), calendar, new ExportConfiguration(0)));
        assertEquals(3, new CalendarBuilder().build(new FileInputStream(target)).getComponents(Component.VEVENT).size());
        assertFalse(task.completeSilently().getSuccess().isVerificationFailed());
        assertTrue(resultDialog().startsWith("[Export finished"));
    }

    @Test
    public void exportingDeletedEventsIsRefusedUnpaid() throws Exception {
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
        importIcs(calendar);
        runDetached(new DeleteAndReimportTask(fragment, panel), DeleteAndReimportTask.createArguments(
            ImportExportTest.fileAdapter(ics), calendar, new ImportConfiguration(256)));
        assertEquals(0, countEvents(calendar));
        assertTrue(resultDialog().startsWith("[Events deleted"));
    }

    @Test
    public void theDeleteCalendarTaskRemovesTheCalendar() throws Exception {
        DeleteCalendarTask task = new DeleteCalendarTask(activity, panel);
        task.startTask(calendar);
        runInForeground(task);
        assertNull(CalendarTools.loadCalendarById(context, calendar.getId()));
        assertTrue(resultDialog().contains("The calendar was deleted."));
    }

    @Test
    public void theCalendarLoadTaskReportsAMalformedFileAsItsError() throws Exception {
        File broken = ImportExportTest.resourceFile(context, "meetings.ics", "SUMMARY:Weekly meeting\n", "DTSTART:2026-01-05\n");
        CalendarLoadTask task = new CalendarLoadTask(fragment, panel, new ImportConfiguration(256));
        task.startTask(ImportExportTest.fileAdapter(broken));
        runInForeground(task);
        assertTrue(resultDialog().contains("Error in line 10"));
    }
}
