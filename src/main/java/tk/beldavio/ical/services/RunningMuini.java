/*
 * Runs one planned calendar schedule per intent on the IntentService worker thread: it loads the
 * schedule, enters the foreground, checks the network, runs the import, export or transfer through
 * ScheduleProcessor, then saves the job and shows notifications. A finally block then decides the
 * schedule's next run through JobService: removed, queued until connectivity returns, queued for
 * backoff, or retriggered at the computed next run. Each path sends one matching broadcast. The
 * keepNotification field is written while an intent is handled and is read at the end by
 * stopForegroundCompat, and database must be set in onCreate before any intent arrives.
 */
package tk.beldavio.ical.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Collections;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.notify.NotificationHelper;
import tk.beldavio.ical.notify.NotificationIds;
import tk.beldavio.ical.notify.channel.groups.ExportChannels;
import tk.beldavio.ical.notify.channel.groups.ImportChannels;
import tk.beldavio.ical.notify.channel.groups.TransferChannels;
import tk.beldavio.ical.exceptions.CoarseLocationException;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.schedule.ExportFragment;
import tk.beldavio.ical.schedule.ImportFragment;
import tk.beldavio.ical.schedule.ScheduleDetailFragment;
import tk.beldavio.ical.schedule.TransferFragment;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.prettyprint.SummaryBuilder;
import tk.beldavio.ical.processor.BroadcastingProcessListener;
import tk.beldavio.ical.processor.BroadcastingProcessListenerWrapper;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.NotificationProcessListener;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.services.jobservice.Who;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.tools.ScheduleNotifier;
import tk.beldavio.ical.tools.backstack.BackStack;
import tk.beldavio.ical.tools.network.NetworkUtils;
import tk.beldavio.ical.tools.wakelock.WakeLockHelper;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.icalimportexport.R;

public class RunningMuini extends IntentService {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.services.RunningMuini");
    // Whether a notification was shown, so the foreground notification is detached instead of removed
    private boolean keepNotification;

    private Database database;

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public RunningMuini() {
        super("RunningMuini");
        // With redelivery on, an intent whose processing was cut short by the process being killed
        // is delivered again, so a schedule run is retried and not lost.
        setIntentRedelivery(true);
    }

    /**
     * Builds a Job record from the listener's start time and the current time as its finish time.
     * Failed and successful counts and the summary report are filled only when the listener has a
     * success result. A report that cannot be built is logged and left out, so the job is still
     * returned.
     */
    public static Job createJob(Context context, CountingProcessListener ipl, Schedule schedule, Exception e) {
        Job job = new Job();

        job.setStartedAt(ipl.getStartTime());

        if (e != null) {
            job.setError(context, e);
        }

        job.setScheduleId(schedule.getId());
        job.setFinishedAt(System.currentTimeMillis());

        if (ipl.getSuccess() != null) {
            job.setFailed(ipl.getSuccess()
                             .countFailedEvents());
            job.setSuccess(ipl.getSuccess()
                              .countSuccessfulEvents());
            try {
                job.setReport(SummaryBuilder.buildSummary(ipl.getSuccess(), context));
            }
            catch (Exception e1) {
                log.error("Success could not be formated.");

            }
        }

        return job;
    }

    /**
     * Below Android O nothing happens, because startForeground is only needed for services
     * launched with startForegroundService (see startServiceCompat). The notification id comes
     * from the schedule, the same id that result notifications reuse later.
     */
    private void startForegroundNotification(Schedule schedule) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String group;

            // Without a schedule the export channel is used.
            if (schedule == null) {
                group = ExportChannels.runningChannel;
            }
            else if (schedule.getType() == Schedule.TYPE.EXPORT) {
                group = ExportChannels.runningChannel;
            }
            else if (schedule.getType() == Schedule.TYPE.IMPORT) {
                group = ImportChannels.runningChannel;
            }
            else {
                group = TransferChannels.runningChannel;
            }

            startForeground(NotificationIds.getScheduleId(schedule),
                NotificationHelper.getBuilder(this, group, null, null)
                                  .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.database = Database.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        boolean failed = false;
        // Reset for each intent because one service instance can handle several intents one after
        // another.
        keepNotification = false;

        // A missing extra gives id 0, which normally finds no schedule and leads to the removal
        // path in the finally block.
        long scheduleId = intent.getLongExtra("schedule", 0);
        Broadcaster broadcaster = Broadcaster.forSchedule(getBaseContext(), scheduleId);
        CountingProcessListener free = new CountingProcessListener();
        WakeLockHelper wlh = null;
        Schedule schedule = null;
        NetworkUtils.STATUS status = null;
        CountingProcessListener cpl = null;
        JobResult jobResult = null;
        try {
            broadcaster.sendStarted();
            wlh = new WakeLockHelper(this);
            // Held for the whole run and released first thing in the finally block, so it is freed
            // on every exit path.
            wlh.acquire();

            log.debug("Executing schedule with id: {}", scheduleId);
            try {
                schedule = database.getSchedule(scheduleId);
            }
            // loadFromCursor throws the master password exception without declaring it.
            catch (Exception ex) {
                try {
                    schedule = database.getSchedule(scheduleId, false);
                }
                catch (Exception ex2) {
                    // ignore
                }
                // The foreground notification must be started even when the master password is
                // unavailable: on Android O and later, a service launched through
                // startForegroundService has to call startForeground soon. The schedule is
                // reloaded without decryption only to pick the channel.
                startForegroundNotification(schedule);
                // The error is rethrown to the outer catch, which marks the run as failed. status
                // is still null at that point, so if the undecrypted reload found a schedule, the
                // finally block requeues it for connectivity.
                throw ex;
            }
            startForegroundNotification(schedule);

            if (schedule != null) {
                try {
                    // The network check is tried up to 3 times, with 500 passed as the wait
                    // between tries.
                    status = NetworkUtils.checkWithRetries(getBaseContext(), schedule.getNetworkType(), schedule.getNetworkPinning(), 3,
                        500);
                }
                catch (CoarseLocationException e) {
                    // Setting OK before rethrowing keeps the finally block from queuing for
                    // connectivity. The run is instead marked failed, its next run is scheduled
                    // normally and sendFailed is broadcast.
                    status = NetworkUtils.STATUS.OK;
                    throw e;
                }
                // On an unsuitable connection nothing is processed and jobResult stays null, so
                // the finally block requeues the schedule for connectivity.
                if (status != NetworkUtils.STATUS.INAPROPRIATE_CONNECTION) {
                    Schedule.assignCalendars(Collections.singletonList(schedule),
                        CalendarTools.loadAllCalendars(this));
                    // Schedules that support channels get progress notifications as well as
                    // broadcasts, and the notification's back stack leads to the schedule's
                    // screen.
                    if (NotificationIds.supportsChannels(schedule)) {
                        cpl = new BroadcastingProcessListenerWrapper<>(broadcaster, new NotificationProcessListener(this, NotificationIds.getScheduleId(schedule), buildBackStack(schedule)));
                    }
                    else {
                        cpl = new BroadcastingProcessListener(broadcaster);
                    }
                    if (schedule.getType() == Schedule.TYPE.IMPORT) {
                        jobResult = ScheduleProcessor.importSchedule(this, schedule, cpl);
                    }
                    else if (schedule.getType() == Schedule.TYPE.EXPORT) {
                        jobResult = ScheduleProcessor.exportSchedule(this, schedule, cpl);
                    }
                    else {
                        jobResult = ScheduleProcessor.transferSchedule(this, schedule, cpl);
                    }
                }
            }
            else {
                log.error("There was no valid schedule inside...");
            }
        }
        catch (Exception e) {
            failed = true;
            log.error("Schedule failed. A fatal error occured.", e);
            if (ScheduleNotifier.notifyScheduleFailure(this, schedule, e)) {
                keepNotification = true;
            }
        }
        finally {
            if (wlh != null) {
                wlh.release();
            }
            // Reschedules the job depending on the outcome and reports it
            try {
                if (schedule == null) {
                    // The planned job for an id that no longer resolves is removed, so it is not
                    // fired again.
                    JobService.removeJob("planned", getBaseContext(), new Who(null, scheduleId, null, 0, null, 0, null, null));
                    broadcaster.sendFailedNonExistent();
                    return;
                }

                // Any status other than OK requeues the schedule to wait for connectivity. This
                // includes INAPROPRIATE_CONNECTION and null, which happens when checkWithRetries
                // threw something other than CoarseLocationException.
                if (status != NetworkUtils.STATUS.OK) {
                    JobService.addForConnectivity("planned", getBaseContext(), JobService.whoFromSchedule(schedule));

                    broadcaster.sendFailedWrongNetwork();
                    return;
                }

                // The count from the previous attempt, or 0 on the first run, plus one. A first
                // run gives 1, so backoff is allowed at counts 1, 2 and 3 and a fourth connection
                // failure falls through to normal rescheduling.
                int backoffCount = intent.getIntExtra("jobserviceBackoffCount", 0) + 1;
                boolean networkOkay = true;
                try {
                    // The network is checked again after the run to tell a lost connection from a
                    // server-side failure. If the check throws, the network is taken as fine,
                    // which sends the run to backoff and not to the connectivity wait.
                    networkOkay = !(NetworkUtils.checkNetworkType(getBaseContext(), schedule.getNetworkType(),
                        schedule.getNetworkPinning()) != NetworkUtils.STATUS.OK);
                }
                catch (Exception e1) {
                    networkOkay = true;
                }
                // A retry is queued only for schedules that need a network and whose result
                // carries a connection exception. If the network is gone it waits for connectivity
                // with no limit on the count; otherwise it backs off while the count is below 4.
                if (schedule.getNetworkType() != NetworkTypeWidget.NETWORK_TYPE.NONE &&
                        jobResult != null &&
                        jobResult.exception != null &&
                        ExceptionToString.isConnectionException(jobResult.exception, true) && (backoffCount < 4 || !networkOkay)) {
                    if (!networkOkay) {
                        JobService.addForConnectivity("planned", getBaseContext(), JobService.whoFromSchedule(schedule).setBackOffCount(backoffCount));
                        broadcaster.sendFailedWrongNetwork();
                    }
                    else {
                        JobService.addForBackoff("planned", getBaseContext(), JobService.whoFromSchedule(schedule).setBackOffCount(backoffCount));
                        broadcaster.sendFailedBackoff();
                    }
                    return;
                }
                if (jobResult != null) {
                    // Export runs and failed runs are passed as important; for plain import and
                    // transfer runs, false is passed.
                    jobResult = handleJobResult(jobResult, schedule, cpl, schedule.getType() == Schedule.TYPE.EXPORT || failed);
                }
                schedule.setLastSync(System.currentTimeMillis());
                try {
                    database.updateLastSync(scheduleId, schedule.getLastSync());
                }
                catch (Exception e1) {
                    log.error(
                        "Schedule could not be updated after planned operation.", e1);
                }
                // Each run that reaches this point, failed or not, records the sync time and
                // schedules the next regular run computed from the schedule.
                JobService.retriggerJob("planned", getBaseContext(), JobService.whoFromSchedule(schedule).setNextSync(schedule.computeNextRun()));
                if (failed) {
                    broadcaster.sendFailed();
                }
                else {
                    broadcaster.sendFinished(jobResult.job);
                }
            }
            finally {
                // This inner finally runs after each early return above, so the log is flushed,
                // the broadcaster closed and the foreground state left on every path.
                AndroidLogger.flushLogFile();
                IoUtils.closeQuietly(broadcaster);
                stopForegroundCompat();
            }
        }
    }

    /**
     * On Android O and later, a service started in the background must be started with
     * startForegroundService and must then call startForeground soon. That is why onHandleIntent
     * enters the foreground on both the success and the error path of loading the schedule.
     */
    public static void startServiceCompat(Context context, Intent intent) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        }
        else {
            context.startForegroundService(intent);
        }
    }

    private void stopForegroundCompat() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // DETACH leaves the last notification on screen after the service leaves the
            // foreground, for when a failure or result notification has replaced it; REMOVE clears
            // it.
            stopForeground(this.keepNotification ? STOP_FOREGROUND_DETACH : STOP_FOREGROUND_REMOVE);
        }
    }

    /**
     * The job is saved, and if the schedule's option eight is on, the listener also persists its
     * data for it; errors from either step are only logged. A failure notification takes priority
     * and the result notification is tried only when none was shown. Showing either one sets
     * keepNotification so the notification survives stopForeground.
     */
    private JobResult handleJobResult(JobResult result, Schedule schedule, CountingProcessListener ipl, boolean important) {
        if (result != null && result.job != null) {
            try {
                database.saveJob(result.job);

                if (schedule.isOptionEight()) {
                    ipl.persistQuietly(getApplicationContext(), result.job);
                }
            }
            catch (Exception e) {
                log.error("Job could not be saved.", e);
            }

            if (ScheduleNotifier.notifyScheduleFailure(this, schedule, result.exception)) {
                keepNotification = true;
            }
            else if (showResultNotification(result.job, schedule, important)) {
                keepNotification = true;
            }
        }
        return result;
    }

    /**
     * The stack holds the list fragment for the schedule's type and then the schedule's detail
     * screen. Without a schedule it only turns on the support display.
     */
    private BackStack buildBackStack(Schedule schedule) {
        final BackStack backStack = new BackStack();
        if (schedule != null) {
            if (schedule.getType() == Schedule.TYPE.EXPORT) {
                backStack.addFragment(ExportFragment.class);
            }
            else if (schedule.getType() == Schedule.TYPE.IMPORT) {
                backStack.addFragment(ImportFragment.class);
            }
            else if (schedule.getType() == Schedule.TYPE.TRANSFER) {
                backStack.addFragment(TransferFragment.class);
            }
            backStack.addFragment(ScheduleDetailFragment.class, ScheduleDetailFragment.createScheduleIdArguments(null, schedule.getId(), schedule.getType()));
        }
        else {
            backStack.setShowSupport(true);
        }
        return backStack;
    }

    /**
     * Returns false when the schedule's options turn this notification off: success needs option
     * one, while partial errors and failures need option one or option two. A status outside these
     * three still posts a notification, using the import success channel and an empty detail text.
     */
    private boolean showResultNotification(Job job, Schedule schedule, boolean important) {

        String channelId = ImportChannels.successChannel;
        int message = 0;

        Job.STATUS status = job.getStatus();
        if (status == Job.STATUS.SUCCESS) {

            if (!schedule.isOptionOne()) {
                return false;
            }

            switch (schedule.getType()) {

                case IMPORT:
                    channelId = ImportChannels.successChannel;
                    message = R.string.notification_schedule_import_success;
                    break;
                case EXPORT:
                    channelId = ExportChannels.successChannel;
                    message = R.string.notification_schedule_export_success;
                    break;
                case TRANSFER:
                default:
                    channelId = TransferChannels.successChannel;
                    message = R.string.notification_schedule_transfer_success;
                    break;
            }

        }
        else if (status == Job.STATUS.SOME_ERRORS) {

            if (!schedule.isOptionTwo() && !schedule.isOptionOne()) {
                return false;
            }

            switch (schedule.getType()) {

                case IMPORT:
                    channelId = ImportChannels.failedChannel;
                    message = R.string.notification_schedule_import_some_errors;
                    break;
                case EXPORT:
                    channelId = ExportChannels.failedChannel;
                    message = R.string.notification_schedule_export_some_errors;
                    break;
                case TRANSFER:
                default:
                    channelId = TransferChannels.failedChannel;
                    message = R.string.notification_schedule_transfer_some_errors;
                    break;
            }
        }
        else if (status == Job.STATUS.FAILED) {
            if (!schedule.isOptionTwo() && !schedule.isOptionOne()) {
                return false;
            }

            switch (schedule.getType()) {

                case IMPORT:
                    channelId = ImportChannels.failedChannel;
                    message = R.string.notification_schedule_import_some_failed;
                    break;
                case EXPORT:
                    channelId = ExportChannels.failedChannel;
                    message = R.string.notification_schedule_export_some_failed;
                    break;
                case TRANSFER:
                default:
                    channelId = TransferChannels.failedChannel;
                    message = R.string.notification_schedule_transfer_some_failed;
                    break;
            }
        }

        Intent intent = new Intent(this, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // A time-based action makes each intent distinct, so FLAG_UPDATE_CURRENT with request code
        // 0 does not overwrite the PendingIntent of an earlier result notification.
        intent.setAction("Running muini" + System.currentTimeMillis());
        buildBackStack(schedule).putInto(intent);

        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String detailMessage = message != 0 ? getString(message) : "";
        String subject = getString(R.string.service_runningmuini_calendar_not_found);

        if (schedule.getCalendar() != null) {
            subject = schedule.getCalendar()
                              .getName();

            if (schedule.getType() == Schedule.TYPE.TRANSFER && schedule.getDestinationCalendar() != null) {
                // The HTML arrow entity becomes a real arrow when the title is passed through
                // HtmlText.fromHtml below.
                subject += "&rarr;" + schedule.getDestinationCalendar()
                                              .getName();
            }
        }

        NotificationCompat.Builder builder = NotificationHelper.getBuilder(this, channelId, HtmlText.fromHtml(getString(R.string.notification_schedule_title, subject)),
            detailMessage);
        builder.setContentIntent(pending);
        builder.setAutoCancel(true);
        Notification notification = builder.build();

        // The same id as the foreground notification is used, so this replaces it, and the DETACH
        // in stopForegroundCompat keeps it visible.
        NotificationHelper.notify(this, NotificationIds.getScheduleId(schedule), notification);

        return true;
    }
}
