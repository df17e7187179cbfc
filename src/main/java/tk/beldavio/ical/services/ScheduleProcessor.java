/*
 * Runs one schedule of each kind (import, transfer or export) against the device calendar provider
 * and reports progress through the given CountingProcessListener. Each entry point first verifies
 * the license and validates the schedule. Each catches any exception thrown in its try block
 * instead of rethrowing it, and returns a JobResult built from RunningMuini.createJob with the
 * listener, schedule and exception. Transfer chains the other two pipelines: it exports the source
 * calendar in memory, imports that result into the destination calendar, and can then purge the
 * source.
 */
package tk.beldavio.ical.services;

import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.exceptions.CalendarNotFoundException;
import tk.beldavio.ical.exceptions.InvalidAdapterException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ExportProcessor;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.ProcessMessageListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tasks.PurgeTask;
import tk.beldavio.ical.tools.ShareIntentFactory;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.icalimportexport.R;

class ScheduleProcessor {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory
            .getLogger(ScheduleProcessor.class);

    /**
     * Builds the import result. A FileNotFoundException on a schedule with isOptionFour() set is
     * only logged, and the result carries a null job. Any other exception, or none, goes through
     * RunningMuini.createJob. A null exception means success and is not logged as an error.
     */
    private static JobResult reportFailure(final Exception exception, final Context context, final Schedule schedule,
                                           final CountingProcessListener listener) {

        if (exception != null && exception instanceof FileNotFoundException) {
            if (schedule.isOptionFour()) {
                LOG.error("Job failed but will not get notified because of ignore404.");
                return new JobResult(null, exception);
            }
        }

        if (exception != null) {
            LOG.error("Import schedule: " + schedule + " failed.", exception);
        }

        return new JobResult(RunningMuini.createJob(context, listener, schedule, exception), exception);
    }

    /**
     * Imports from the schedule's adapter into its calendar. The license check and validation
     * throw into the same catch as import errors, so an unlicensed or incomplete schedule fails
     * before any import starts and is reported like any other failure.
     */
    static JobResult importSchedule(final Context context, final Schedule schedule,
                                    final CountingProcessListener listener) {
        BaseProvider provider = BaseProvider.forResolver(context.getContentResolver());

        InsertProcessor inserter = new InsertProcessor(context, provider, listener);

        LOG.info("Import schedule started: {}", schedule);
        Exception exception = null;

        try {
            LicenseController.getInstance(context).verifyLicense(context);
            validateSchedule(schedule);
            // Only a listener that can show messages gets the deferred title with the calendar's
            // display name; other listeners get no message.
            if (listener instanceof ProcessMessageListener) {
                ((ProcessMessageListener) listener).report(context.getString(R.string.deferred_import_title, schedule
                        .getCalendar().getDisplayName()), R.string.deferred_import_progress);
            }

            ImportConfiguration configuration = schedule.getConfiguration();

            // The skip-insert-check preference is read at run time and set on the configuration
            // the schedule returns, so the current preference applies to this run.
            configuration.setSkipInsertCheck(PreferenceStore.getInstance(context).isSkipInsertCheck());

            inserter.importFromAdapter(schedule.getCalendar(),
                    schedule.getAdapter(),
                    schedule.getReminders(),
                    configuration);


            LOG.info("Import schedule finished: {}\n{}", schedule, listener.getSuccess()
                    .describe());
        } catch (Exception eE) {
            exception = eE;
        }

        // This is also called on success, with a null exception, so a successful run still gets a
        // job.
        return reportFailure(exception, context, schedule, listener);
    }

    /**
     * Moves events from the schedule's calendar into its destination calendar through an ical4j
     * Calendar held in memory. The job is created in the finally block here, and a
     * FileNotFoundException gets no isOptionFour() exemption.
     */
    static JobResult transferSchedule(final Context context, final Schedule schedule,
                                      final CountingProcessListener listener) {
        final BaseProvider provider = BaseProvider.forResolver(context.getContentResolver());
        ExportProcessor exporter = new ExportProcessor(context, provider, schedule
                .getCalendar(), listener);
        InsertProcessor inserter = new InsertProcessor(context, provider, listener);

        Exception exception = null;
        Job job;
        LOG.info("Transfer schedule started: {}", schedule);

        try {
            LicenseController.getInstance(context).verifyLicense(context);
            validateSchedule(schedule);

            // The title is built once because both the export and the import progress messages use
            // it.
            final String deferredTitle = context.getString(R.string.deferred_transfer_title, schedule
                    .getCalendar().getDisplayName(), schedule.getDestinationCalendar().getDisplayName());
            if (listener instanceof ProcessMessageListener) {
                ((ProcessMessageListener) listener).report(deferredTitle, R.string.deferred_export_progress);
            }

            // Ignoring empty results is forced on for every transfer, whatever the schedule's
            // saved setting.
            schedule.getExportConfiguration()
                    .setIgnoreEmpty(true);

            // No adapter is passed here; the returned Calendar is what the import below inserts.
            final Calendar fiCalendar = exporter.export(null, null, false, false, schedule
                    .getExportConfiguration());

            final List<Long> events;
            // Source event ids are taken from the listener now, while it still holds what the
            // export left, because the listener is cleared before the import. With purging off,
            // the list stays null.
            if (schedule.getExportConfiguration()
                    .getPurgeCalendarAfterTransfer()) {
                events = new ArrayList<>();
                for (final StatusObject<VEvent> object : listener.getEvents()) {
                    events.add(object.getEventId());
                }
            }
            else {
                events = null;
            }


            // Resets the counters so the import phase starts at zero. The delete check below
            // relies on countFailedEvents covering only the import.
            listener.clear();
            listener.resetSuccess();

            if (listener instanceof ProcessMessageListener) {
                ((ProcessMessageListener) listener).report(deferredTitle, R.string.deferred_import_progress);
            }


            inserter.importCalendar(schedule.getDestinationCalendar(), fiCalendar, schedule.getReminders(),
                    schedule.getConfiguration());

            // The source is purged only when purging is on and the import counted no failed
            // events. Example: 10 events exported and 1 failed to import means nothing is deleted
            // from the source.
            if (schedule.getExportConfiguration()
                    .getPurgeCalendarAfterTransfer() && listener.getSuccess().countFailedEvents() == 0) {
                // Only successful event deletes are counted; that number goes into the success
                // summary's addition text.
                final int count = PurgeTask.purgeEvents(context, schedule.getCalendar(), events, listener).getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS);
                listener.getSuccess().setAddition(context.getString(R.string.fragment_transfer_deleted_events_from_source, count));
            }


            LOG.info("Transfer schedule finished: {}\n{}", schedule, listener
                    .getSuccess().describe());
        } catch (Exception eE) {
            exception = eE;
            LOG.error("Transfer schedule: " + schedule + " failed.", exception);
        } finally {
            job = RunningMuini.createJob(context, listener, schedule, exception);
        }

        return new JobResult(job, exception);
    }

    /**
     * Exports the schedule's calendar through its adapter. A missing adapter throws
     * InvalidAdapterException, which is reported through the job like any other failure.
     */
    static JobResult exportSchedule(final Context context, final Schedule schedule,
                                    final CountingProcessListener listener) {
        BaseProvider provider = BaseProvider.forResolver(context.getContentResolver());

        final ExportProcessor exporter = new ExportProcessor(context, provider, schedule
                .getCalendar(), listener);

        Exception exception = null;
        Job job;
        LOG.info("Export schedule started: {}", schedule);

        try {
            LicenseController.getInstance(context).verifyLicense(context);
            validateSchedule(schedule);
            final CredentialInputAdapter adapter = schedule.getAdapter();
            if (adapter == null) {
                throw new InvalidAdapterException();
            }

            if (listener instanceof ProcessMessageListener) {
                ((ProcessMessageListener) listener).report(context.getString(R.string.deferred_export_title, schedule
                        .getCalendar()
                        .getDisplayName()), R.string.deferred_export_progress);
            }

            exporter.export(null, adapter, false, false, schedule.getExportConfiguration());
            // For email adapters the export is handed to a share activity. A failure to start that
            // activity fails the export.
            if (adapter.getType() == CredentialInputAdapter.TYPE.EMAIL) {
                final Intent intent = ShareIntentFactory.buildShareIntent(adapter.getLoginName(),
                        adapter.getPasswordText(),
                        null,
                        adapter.getEmailUri());
                // Android requires this flag to start an activity from a context that is not an
                // Activity, and the context here is any Context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            }
            LOG.info("Export schedule finished: {}\n{}", schedule, listener.getSuccess()
                    .describe());
        } catch (Exception eE) {
            exception = eE;
            LOG.error("Export schedule: " + schedule + " failed.",
                    exception);
        } finally {
            job = RunningMuini.createJob(context, listener, schedule, exception);
        }

        return new JobResult(job, exception);
    }

    /**
     * A schedule needs a source calendar, and a TRANSFER schedule also needs a destination. If
     * either is missing it throws CalendarNotFoundException, which the callers record as the job's
     * failure.
     */
    private static void validateSchedule(Schedule schedule) throws CalendarNotFoundException {
        if ((schedule.getCalendar() == null) || (schedule
                .getType() == Schedule.TYPE.TRANSFER && schedule.getDestinationCalendar() == null)) {
            throw new CalendarNotFoundException();
        }
    }
}
