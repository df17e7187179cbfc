/*
 * Copies a calendar into another by exporting the source to an in-memory Calendar, then importing
 * that Calendar into the target, optionally purging the source afterwards. doInBackground and
 * runTask follow the same order: force the configuration flags, export, collect source event ids,
 * clear the listener, import, then purge. Arguments travel as an array of at least five slots
 * built by createParams. The export and import steps are delegated to two helper tasks created
 * with this task.
 */
package tk.beldavio.ical.tasks;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.common.collect.Lists;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.ProcessMessageListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.icalimportexport.R;

public class TransferTask extends
        BaseProgressTask<Serializable[], Serializable> implements
        ProcessTask<Serializable[], Serializable> {

    private static final Logger LOG = LoggerFactory
            .getLogger("tk.beldavio.ical.tasks.TransferTask");
    /**
     * Runs the export stage; its listener also supplies the source event ids used for purging.
     */
    private ExportTask exportTask;

    protected TransferTask(Fragment fragment, LoadingPanelView loadingPanelView) {
        super(fragment, loadingPanelView);
        // Both helpers receive this task, the fragment and the progress view; the import field is
        // filled with an ExportTaskWithOwner instance.
        importTask = new ExportTaskWithOwner(this, fragment, loadingPanelView);
        exportTask = new ExportTaskWithOwnerVariant(this, fragment, loadingPanelView);
    }

    private ImportCalendarTask importTask;

    public static ImportConfiguration getImportConfiguration(Serializable[] args) {
        // Slot 3; may be null, since callers check for null before using it.
        return ((ImportConfiguration) args[3]);
    }

    public static ExportConfiguration getExportConfiguration(Serializable[] args) {
        // Slot 4; must not be null, because both run paths call setIgnoreEmpty on it right away.
        return ((ExportConfiguration) args[4]);
    }

    private static AndroidCalendar getImportCalendar(Serializable[] args) {
        return ((AndroidCalendar) args[1]);
    }

    private static ArrayList<Reminder> getReminders(Serializable[] args) {
        // Unchecked cast of slot 2.
        return ((ArrayList<Reminder>) args[2]);
    }

    private static AndroidCalendar getExportCalendar(Serializable[] args) {
        // Slot 0 is the calendar exported from, and slot 1 is the calendar imported into.
        return ((AndroidCalendar) args[0]);
    }

    protected void attachActivity(NavigationActivity activity) {
    }

    public CountingProcessListener getExportListener() {
        // Exposes the export helper's status listener, for example for reading export counts.
        return exportTask.completeSilently();
    }

    @Override
    public final Class<?> getTaskClass() {
        return TransferTask.class;
    }

    public static Serializable[] createParams(
            AndroidCalendar exportTo,
            AndroidCalendar importFrom,
            ArrayList<Reminder> reminders,
            ImportConfiguration importConfiguration,
            ExportConfiguration exportConfiguration,
            Serializable... otherArgs
    ) {
        // Fixed order: 0 export source, 1 import target, 2 reminders, 3 import configuration, 4
        // export configuration; any extra arguments follow from index 5.
        final List<Serializable> args = Lists.newArrayList(exportTo, importFrom, reminders, importConfiguration, exportConfiguration);
        // With null or empty extras the result holds exactly five elements.
        if (otherArgs != null && otherArgs.length > 0) {
            args.addAll(Lists.newArrayList(otherArgs));
        }
        return args.toArray(new Serializable[args.size()]);

    }

    @Override
    protected Serializable doInBackground(Serializable[] args) {
        ImportConfiguration importConfiguration = getImportConfiguration(args);
        AndroidCalendar source = getExportCalendar(args);
        AndroidCalendar target = getImportCalendar(args);
        ExportConfiguration exportConfiguration = getExportConfiguration(args);
        exportConfiguration.setIgnoreEmpty(true);

        if (importConfiguration != null) {
            // Stream processing is turned off because the import reads the Calendar object set
            // through setCalendar.
            importConfiguration.setUseStreamProcessing(false);
        }

        LOG.info("Transfer of calendar started…");
        // Null credentials are passed for the export.
        final Serializable[] exportArgs = ExportTask.buildArgs(null, source, exportConfiguration);

        Calendar calendar = exportTask.doInBackground(exportArgs);

        List<Long> ids = null;
        // Ids are gathered before the export listener is cleared, since purging needs them later.
        if (exportConfiguration.getPurgeCalendarAfterTransfer()) {
            ids = new ArrayList<Long>();
            for (StatusObject<VEvent> statusObject : exportTask.completeSilently().getEvents()) {
                ids.add(statusObject.getEventId());
            }
        }

        CountingProcessListener task = this.exportTask.completeSilently();
        // Clearing and resetting the export listener keeps the export's counts out of the import
        // stage that follows.
        task.clear();
        task.resetSuccess();

        // The exported Calendar is handed to the import task before it runs, so nothing is written
        // to or read from a file in between.
        importTask.setCalendar(calendar);
        importTask.doInBackground(ImportCalendarTask.createArguments(null, target, getReminders(args), importConfiguration, false));

        // The source is purged only when no event failed to import. Otherwise the source events are
        // kept.
        if (exportConfiguration.getPurgeCalendarAfterTransfer() && importTask.completeSilently().countFailedEvents() == 0) {
            // ids is non-null here because it was filled under the same purge flag.
            Success success = PurgeTask.purgeEvents(
                    getContext(),
                    source,
                    ids,
                    this.exportTask.completeSilently()
            );

            // The number of successful deletes is appended to the import result text.
            importTask.completeSilently().setAddition(
                    getContext().getString(R.string.fragment_transfer_deleted_events_from_source,
                            success.getProgress(
                                    ProcessListener.TYPE.EVENT,
                                    ProcessListener.OPERATION.DELETE,
                                    ProcessListener.STATE.SUCCESS
                            )
                    )
            );
        }
        // Always null; the outcome lives in the helpers' listeners.
        return null;
    }

    @Override
    public void setListener(CountingProcessListener listener) {
        // Both stages share one listener; unlike ArchiveTask, this task keeps no listener field of
        // its own.
        exportTask.setListener(listener);
        importTask.setListener(listener);
    }

    /**
     * This runs the same steps as doInBackground, but reports stage titles through the listener.
     */
    @Override
    public <E extends CountingProcessListener & ProcessMessageListener> Serializable runTask(Context context, E listener, Serializable[] args) {
        ImportConfiguration importConfiguration = getImportConfiguration(args);
        ExportConfiguration exportConfiguration = getExportConfiguration(args);
        // ignore empty events each time.
        exportConfiguration.setIgnoreEmpty(true);
        AndroidCalendar source = getExportCalendar(args);
        AndroidCalendar target = getImportCalendar(args);

        if (importConfiguration != null) {
            importConfiguration.setUseStreamProcessing(false);
        }

        final String transferTitle = context.getString(R.string.deferred_transfer_title,
                source.getDisplayName(), target.getDisplayName());

        final ProcessMessageListener processMessageListener = (ProcessMessageListener) listener;
        // The listener is dereferenced here, so runTask needs a non-null listener.
        processMessageListener.report(transferTitle, R.string.deferred_export_progress);
        final Serializable[] exportArgs = ExportTask.buildArgs(null, source, exportConfiguration);

        // Unlike doInBackground, this path uses runTask on the helpers, which receive the caller's
        // listener.
        Calendar calendar = exportTask.runTask(context, listener, exportArgs);

        List<Long> ids = null;
        if (exportConfiguration.getPurgeCalendarAfterTransfer()) {
            ids = new ArrayList<Long>();
            for (StatusObject<VEvent> statusObject : exportTask.completeSilently().getEvents()) {
                ids.add(statusObject.getEventId());
            }
        }

        // The same listener serves both stages, so export counts are reset before the import is
        // counted.
        listener.clear();
        listener.resetSuccess();

        importTask.setCalendar(calendar);
        // Same title as the export stage, with the progress text switched to the import stage.
        processMessageListener.report(transferTitle, R.string.deferred_import_progress);
        importTask.runTask(context, listener, ImportCalendarTask.createArguments(null,
                target, getReminders(args), importConfiguration, false));

        // Failed imports are counted on the shared listener, which is the one the import stage
        // just filled.
        if (exportConfiguration.getPurgeCalendarAfterTransfer() && listener.getSuccess().countFailedEvents() == 0) {
            Success success = PurgeTask.purgeEvents(
                    context,
                    source,
                    ids,
                    listener
            );

            // The delete count is written to the import helper's listener, not to the shared one.
            importTask.completeSilently().setAddition(
                    context.getString(R.string.fragment_transfer_deleted_events_from_source,
                            success.getProgress(
                                    ProcessListener.TYPE.EVENT,
                                    ProcessListener.OPERATION.DELETE,
                                    ProcessListener.STATE.SUCCESS
                            )
                    )
            );
        }
        return null;
    }


    @Override
    protected void onResult(Serializable copiedCalendar, Serializable[] inputParams) {
        LOG.info("Transfer of calendar succeeded…");
        // Rebuilds import arguments from the original params so the import task presents the
        // transfer's result as its own.
        importTask.onResult(copiedCalendar, ImportCalendarTask.createArguments(null, getImportCalendar(inputParams), getReminders(inputParams), getImportConfiguration(inputParams), false));
    }

    @Override
    protected void onError(Exception exception) {
        // The parent call hides the progress view and reports the error before the failure is
        // logged.
        super.onError(exception);
        LOG.info("Transfer of calendar failed…");
    }

}
