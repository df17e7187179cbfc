/*
 * Drives the home-screen widgets that start syncs and report their state. Each widget's settings
 * come from WidgetInfo.loadById. onReceive handles the app's own start action itself and passes
 * every other broadcast to AppWidgetProvider, which calls onUpdate, onDeleted or the options
 * callback. Starting a sync hands JobService a Who describing either a CalDAV account or one
 * schedule. updateAllWidgets and updateFromBroadcast turn signals carried in intents, or the
 * latest Job stored in Database, into a SIGNAL. Every display path ends in renderWidget, which
 * maps that SIGNAL and Job to HTML text, view visibilities and a WidgetUpdater.update call.
 */
package tk.beldavio.ical.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.util.Date;

import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.broadcasting.SIGNAL;
import tk.beldavio.ical.broadcasting.SignalFilter;
import tk.beldavio.ical.broadcasting.SignalFilters;
import tk.beldavio.ical.broadcasting.SignalReader;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.services.jobservice.Who;
import tk.beldavio.ical.tools.BootTool;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.icalimportexport.R;

public class StartWidget extends AppWidgetProvider {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.widget.StartWidget");

    /**
     * Set by paths that logged something worth keeping during the current onReceive; onReceive
     * clears it first and closes the log file at the end when it is set.
     */
    private boolean logNeeded = false;

    /**
     * Redraws one widget only when the match-all filter accepts the intent. Key "P" and key "S"
     * render identically with the intent's signal, job, progress message and success counts, and
     * loading off; they differ only in the log line. Any other key draws nothing.
     */
    public static void updateFromBroadcast(Context context, Intent intent, WidgetInfo widgetInfo, AppWidgetManager widgetManager) {
        SignalFilter broadcastFilter = SignalFilters.matchAllFilter();
        if (!broadcastFilter.matchesIntent(intent)) {
            return;
        }
        if (TextUtils.equals(broadcastFilter.getKey(), "P")) {
            LOG.debug("Got update for schedule id: {}", broadcastFilter.getValue());
            renderWidget(context, widgetInfo, widgetManager, broadcastFilter.getSignalFromAction(intent), broadcastFilter.getJob(intent),
                    broadcastFilter.getProgressMessage(intent), broadcastFilter.getSuccess(intent), false);
        } else if (TextUtils.equals(broadcastFilter.getKey(), "S")) {
            LOG.debug("Got update for account: {}", broadcastFilter.getValue());
            renderWidget(context, widgetInfo, widgetManager, broadcastFilter.getSignalFromAction(intent), broadcastFilter.getJob(intent),
                    broadcastFilter.getProgressMessage(intent), broadcastFilter.getSuccess(intent), false);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // A resized or reconfigured widget is redrawn by passing onUpdate an array holding just
        // its id.
        onUpdate(context, appWidgetManager, new int[]{appWidgetId});
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Preferences prefs = PreferenceStore.getInstance(context);
        // Ids with no stored WidgetInfo are skipped; for the rest both preference entries, the one
        // keyed by widget id and the one keyed by schedule or account, are removed.
        for (int widgetId : appWidgetIds) {
            WidgetInfo info = WidgetInfo.loadById(prefs, widgetId);
            if (info != null) {
                logNeeded = true;
                LOG.info("Deleted appwidget: {}", info.getTitle());
                WidgetInfo.removeInfo(prefs, info);
            }
        }
        super.onDeleted(context, appWidgetIds);
        // Closed here regardless of logNeeded.
        AndroidLogger.closeLogFile();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reset for each broadcast; onDeleted and onUpdate, reached through super.onReceive, may
        // set it again before the check at the end.
        logNeeded = false;
        // Only actions starting with this prefix are handled here; every other action, including
        // the standard widget update and delete broadcasts, goes to AppWidgetProvider.
        if (intent != null && intent.getAction() != null && intent.getAction().startsWith("tk.beldavio")) {
            try {
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                Preferences prefs = PreferenceStore.getInstance(context);
                LOG.debug("Got action: {}", intent.getAction());
                switch (intent.getAction()) {
                    case "tk.beldavio.icalimportexport.WIDGET_START":
                        // Missing extras default to 0: widget id 0 makes startWidgetSync return at
                        // once, and timestamp 0 skips its recency check.
                        startWidgetSync(prefs,
                                context,
                                widgetManager,
                                intent.getIntExtra("startWidgetwidgetId", 0),
                                intent.getLongExtra("timeStamp", 0));
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any failure is logged and forces the log file to be closed below.
                logNeeded = true;
                LOG.error("Receiving broadcast for widget: {}", e);
            }
        } else {
            super.onReceive(context, intent);
        }
        if (logNeeded || LOG.isDebugEnabled()) {
            AndroidLogger.closeLogFile();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Preferences sharedPreferences = PreferenceStore.getInstance(context);
        BootTool.TYPE bootType = BootTool.determineBootType(context, true, true);
        // For any boot type other than BOOT_CALLED, JobService gets a boot notice tagged
        // "StartWidget-" plus that type.
        if (bootType != BootTool.TYPE.BOOT_CALLED) {
            JobService.sendBoot(context, "StartWidget-" + bootType);
            logNeeded = true;
        }
        // Each configured widget first gets a placeholder: its title, the initializing message and
        // no button. Unconfigured ids are skipped, and a failing update for one widget does not
        // stop the others.
        for (int widgetId : appWidgetIds) {
            WidgetInfo info = WidgetInfo.loadById(sharedPreferences, widgetId);
            if (info == null) continue;
            try {
                WidgetUpdater updater = new WidgetUpdater(context, info, appWidgetManager, false /* Do not use loading text */);
                updater.setTitle(info.getTitle());
                updater.setMessage(context.getString(R.string.widget_start_initialize));
                updater.setButtonVisibility(View.GONE);
                updater.update();
            } catch (Exception e) {
                // Ignore
            }
        }
        // Sent once, after all placeholders are drawn, with the status-update action attached.
        JobService.sendWhoIsLeft("Widget", context, "tk.beldavio.icalimportexport.JOB_SERVICE_STATUS_UPDATE");
    }

    /**
     * Redraws every widget of this provider. For each widget the status comes first from a signal
     * extra in the intent, keyed by its schedule or its account; only when none is present is the
     * database consulted, opened lazily once and reused for later widgets.
     */
    public static void updateAllWidgets(Context context, Intent intent, AppWidgetManager appWidgetManager) {
        Job job;

        SIGNAL signal;
        Preferences prefs = PreferenceStore.getInstance(context);
        AccountHelper accountHelper = new AccountHelper(context);
        SignalReader reader = SignalFilters.matchAllFilter();

        Database db = null;
        ComponentName component = new ComponentName(context, StartWidget.class);
        for (int widgetId : appWidgetManager.getAppWidgetIds(component)) {
            WidgetInfo info = WidgetInfo.loadById(prefs, widgetId);
            // Per-widget defaults: no job and FINISHED, which renderWidget shows as not started
            // while the job stays null.
            job = null;
            signal = SIGNAL.FINISHED;
            if (info != null) {
                if (TextUtils.isEmpty(info.getAccountName())) {
                    SIGNAL foundSignal = reader.getSignalFromExtra(intent, Broadcaster.scheduleKey(info.getScheduleId()));
                    if (foundSignal == null) {
                        LOG.debug("Retrieving job info for {} from database…", info.getScheduleId());
                        if (db == null) {
                            db = Database.getInstance(context);
                        }
                        job = db.getLatestJob(info.getScheduleId());
                        // No job yet: the schedule lookup tells a schedule that never ran (stays
                        // FINISHED) from a missing one; an exception during the lookup also counts
                        // as missing.
                        if (job == null) {
                            try {
                                Schedule schedule = db.getSchedule(info.getScheduleId(), false);
                                if (schedule == null) {
                                    signal = SIGNAL.FAILED_NON_EXISTANT;
                                }
                            } catch (Exception e) {
                                signal = SIGNAL.FAILED_NON_EXISTANT;
                            }
                        }
                    } else {
                        LOG.debug("SIGNAL found in jobservice for: {}…", info.getScheduleId());
                        signal = foundSignal;
                    }
                } else {
                    SIGNAL foundSignal = reader.getSignalFromExtra(intent, Broadcaster.syncKey(info.getAccountName()));
                    if (foundSignal == null) {
                        LOG.debug("Retrieving job info for {} from database…", info.getAccountName());
                        if (db == null) {
                            db = Database.getInstance(context);
                        }
                        // An account no longer found in AccountManager marks the widget as
                        // non-existent; otherwise findLatestJob picks one job across the account's
                        // calendars.
                        Account account = findAccount(context, info.getAccountName());
                        if (account == null) {
                            signal = SIGNAL.FAILED_NON_EXISTANT;
                        } else {
                            job = findLatestJob(account, accountHelper, db);
                        }
                    } else {
                        LOG.debug("SIGNAL found in jobservice for: {}…", info.getAccountName());
                        signal = foundSignal;
                    }
                }
            }

            // An id without stored info gets a placeholder info carrying only that id, so
            // renderWidget can still draw the invalid view on it.
            if (info == null) {
                info = new WidgetInfo();
                info.setWidgetId(widgetId);
                signal = SIGNAL.FAILED_NON_EXISTANT;
            }
            LOG.debug("Updating: {}/{}/{}", new Object[]{widgetId, signal, info});
            renderWidget(context, info, appWidgetManager, signal, job, null, null, false);
        }
    }


    /**
     * Starts a user sync for one widget and redraws it as running. Id 0 is ignored; an id with no
     * stored info is drawn as invalid and no job starts.
     */
    public static void startWidgetSync(Preferences prefs, Context context, AppWidgetManager widgetManager, int widgetId, long timeStamp) {
        if (widgetId == 0) return;
        WidgetInfo info = WidgetInfo.loadById(prefs, widgetId);
        if (info == null) {
            WidgetInfo fakeWidgetInfo = new WidgetInfo();
            fakeWidgetInfo.setWidgetId(widgetId);
            renderWidget(context, fakeWidgetInfo, widgetManager, SIGNAL.FAILED_NON_EXISTANT, null, null, null, false);
            return;
        }

        LOG.debug("Starting sync for widget id: {}, real id: {}", info.getWidgetId(), widgetId);


        // A non-zero timestamp no more than 5000 ms before now returns before any job starts: 3000
        // ms ago gives 3000 <= 5000 and returns, 8000 ms ago proceeds, and timestamp 0 always
        // proceeds.
        if (timeStamp != 0 && System.currentTimeMillis() - timeStamp <= 5000) return;

        // Account widgets request a CALDAV job for the account name with schedule id 0; schedule
        // widgets request their own type and schedule id with no account.
        JobService.startJobFromUser("Widget", context, info.hasAccount() ?
                new Who(Schedule.TYPE.CALDAV, 0, info.getAccountName(), 0, null, 0, null, null) :
                new Who(info.getType(), info.getScheduleId(), null, 0, null, 0, null, null), true);
        // Drawn with loading true, so the button is hidden, progress is shown and the message
        // falls to the generic running text.
        renderWidget(context, info, widgetManager, SIGNAL.STARTED, null, null, null, true);
    }

    /**
     * Matches by exact name among accounts of this one account type only; returns null when none
     * matches.
     */
    private static Account findAccount(Context context, String accountName) {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType("tk.beldavio.icalimportexport.free")) {
            if (TextUtils.equals(account.name, accountName)) {
                return account;
            }
        }
        return null;
    }

    private static void renderWidget(Context context, WidgetInfo info, AppWidgetManager widgetManager, SIGNAL status, Job latestJob,
            String message, Success result, boolean loading) {
        // Null info draws nothing.
        if (info == null) return;

        LOG.debug("Updateing widget: {}", status);

        WidgetUpdater updater = new WidgetUpdater(context, info, widgetManager, loading);
        updater.setTitle(info.getTitle());

        // The button replaces the progress indicator only when not loading and the status is known
        // and not running; loading true always shows progress.
        boolean changeLoading = !loading && status != null && !status.isRunning();

        updater.setButtonVisibility(changeLoading ? View.VISIBLE : View.INVISIBLE);
        updater.setProgressVisibility(changeLoading ? View.INVISIBLE : View.VISIBLE);

        StringBuilder messageText = new StringBuilder();
        if (status == null) {
            // No status, no message
        } else if (status == SIGNAL.FAILED_NON_EXISTANT) {
            // buildColoredLink starts with the four characters "<br>"; substring(4) drops them
            // because no date line precedes this message.
            messageText.append(buildColoredLink(context, R.string.widget_invalid_message, R.color.status_red).substring(4));
        } else if (status == SIGNAL.FAILED) {
            messageText.append(buildJobDateHtml(latestJob));
            messageText.append(buildColoredLink(context, status.getTextRes(), R.color.status_red));
        } else if (status == SIGNAL.FINISHED) {
            // A finished job whose status is none of FAILED, SOME_ERRORS or SUCCESS adds no text.
            if (latestJob != null) {
                Job.STATUS jobStatus = latestJob.getStatus();
                if (jobStatus == Job.STATUS.FAILED) {
                    messageText.append(buildJobDateHtml(latestJob));
                    messageText.append(buildColoredLink(context, R.string.widget_error, latestJob.getStatusColor()));
                } else if (jobStatus == Job.STATUS.SOME_ERRORS) {
                    messageText.append(buildJobDateHtml(latestJob));
                    messageText.append(buildColoredLink(context, R.string.widget_error_partialy, latestJob.getStatusColor()));
                } else if (jobStatus == Job.STATUS.SUCCESS) {
                    messageText.append(buildJobDateHtml(latestJob));
                    messageText.append(buildColoredLink(context, R.string.widget_start_success, latestJob.getStatusColor()));
                }
            } else {
                // With no job the date falls back to the current time, next to the yellow
                // not-started text.
                messageText.append(buildJobDateHtml(latestJob));
                messageText.append(buildColoredLink(context, R.string.widget_start_not_started, R.color.status_yellow));
            }
        } else if (status == SIGNAL.PROGRESS) {
            messageText.append("<b>");
            messageText.append(context.getString(status.getTextRes()));
            messageText.append("</b>");
            // Example: message "Events" with 10 processed, 2 deleted and a count of 40 gives the
            // bold status, a line break, then "Events 12/40"; without either part no line break is
            // added.
            if (message != null || result != null) {
                messageText.append("<br>");
            }
            if (message != null) {
                messageText.append(message);
            }
            if (result != null) {
                if (message != null) {
                    messageText.append(" ");
                }
                messageText.append(result.overallEventsProcessed + result.overallEventsProcessedDeleted);
                messageText.append("/");
                messageText.append(result.overallCount);
            }
        } else if (status == SIGNAL.FAILED_BACKOFF || status == SIGNAL.FAILED_WRONG_NETWORK) {
            messageText.append(buildJobDateHtml(latestJob));
            messageText.append(buildColoredLink(context, status.getTextRes(), R.color.status_yellow));
        } else {
            // Any other status shows only its bold text, or the generic running text while
            // loading.
            messageText.append("<b>");
            if (loading) {
                messageText.append(context.getString(R.string.widget_start_running));
            } else {
                messageText.append(context.getString(status.getTextRes()));
            }
            messageText.append("</b>");
        }

        // Null and non-existent statuses swap the content area for the invalid view.
        if (status == null || status == SIGNAL.FAILED_NON_EXISTANT) {
            updater.setInvalidVisibility(View.VISIBLE);
            updater.setContentVisibility(View.GONE);
        } else {
            updater.setInvalidVisibility(View.GONE);
            updater.setContentVisibility(View.VISIBLE);
        }
        updater.setMessage(HtmlText.fromHtml(messageText.toString()));
        // A failed update is logged and not rethrown, so callers looping over widgets continue.
        try {
            LOG.debug("Updateing widgets view: {}", info.getWidgetId());
            updater.update();
        } catch (Exception e) {
            LOG.error("Widget updating failed…", e);
        }
    }

    /**
     * Returns a line break and the string resource in bold, colored with the resource color
     * written as the hex of its whole ARGB int, e.g. 0xFFCC0000 gives "#ffcc0000".
     */
    private static String buildColoredLink(Context context, int textResId, int colorResId) {
        return "<br><b><font color='#" + Integer.toHexString(android.support.v4.content.ContextCompat.getColor(context, colorResId)) + "'>" + context.getString(textResId)
                + "</font></b>";
    }

    /**
     * Opens a bold tag and writes the job's finish time, or the current time when there is no job,
     * in the shared short date-time format; the tag is not closed here, and each caller appends a
     * colored fragment right after it.
     */
    private static String buildJobDateHtml(Job latestJob) {
        Date date;
        if (latestJob != null) {
            date = new java.util.Date(latestJob.getFinishedAt());
        } else {
            date = new Date();
        }

        return "<b>" + Constants.shortDateTimeFormat.format(date);
    }

    /**
     * Takes the latest job of each schedule matching the account's username and a calendar URI,
     * skipping calendars with no schedule or no job. The first job found is kept, any FAILED job
     * replaces the pick, and SOME_ERRORS replaces SUCCESS: SUCCESS, SOME_ERRORS, SUCCESS yields
     * the SOME_ERRORS job. Returns null when no calendar has a job.
     */
    private static Job findLatestJob(Account account, AccountHelper accountHelper, Database db) {
        Job bestFittingJob = null;
        String userName = accountHelper.getUsername(account);
        for (CalendarInfo info : accountHelper.getCalendarInfos(account)) {
            Schedule schedule = db.getScheduleByAccount(userName, info.getFullUri());
            if (schedule == null) continue;
            Job job = db.getLatestJob(schedule.getId());
            if (job == null) continue;
            if (bestFittingJob == null || job.getStatus() == Job.STATUS.FAILED ||
                    (bestFittingJob.getStatus() == Job.STATUS.SUCCESS && job.getStatus() == Job.STATUS.SOME_ERRORS)) {
                bestFittingJob = job;
            }
        }
        return bestFittingJob;
    }

}
