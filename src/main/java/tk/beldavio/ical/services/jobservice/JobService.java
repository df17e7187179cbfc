/*
 * Plans and starts sync runs for calendar schedules and sync accounts, each described by a Who
 * entry. Every static entry point packs its request into an intent and sends it through
 * enqueueIntent, so that all work runs one call at a time in onHandleWork, which dispatches on the
 * launch type. A lookup table of Who entries, loaded lazily from a cache file and written back
 * after each handled request, remembers entries that wait for a suitable network or for a backoff.
 * After every request, updateConnectivityState turns on the network listeners those waiting
 * entries need: platform jobs from API 24, receiver components below. Runs are planned with
 * JobScheduler from API 21 or with AlarmManager below, and are started either as a RunningMuini
 * service or as a platform sync request for accounts.
 */
package tk.beldavio.ical.services.jobservice;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.broadcasting.SIGNAL;
import tk.beldavio.ical.exceptions.CoarseLocationException;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.receivers.ConnectivityReceiver;
import tk.beldavio.ical.receivers.WifiReceiver;
import tk.beldavio.ical.services.PlannedOperationJobReceiver;
import tk.beldavio.ical.services.RunningMuini;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.network.NetworkUtils;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.ical.widget.StartWidget;

public class JobService extends JobIntentService {
    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.services.jobservice.JobService");
    /**
     * Working copy of the lookup table. It stays null until loadLookupTable runs on the first
     * handled request, and after that it lives as long as this service instance.
     */
    private ArrayList<Who> lookupTable;

    /**
     * Snapshot of what the cache file holds. It is kept as separate objects from lookupTable so
     * that saveLookupTable can tell by comparison whether anything changed.
     */
    private ArrayList<Who> savedLookupTable;
    /**
     * Cache file that backs the table. It is set in onCreate, which must run before
     * loadLookupTable and saveLookupTable use it.
     */
    private File lookupFile;

    /**
     * Only an enable request is skipped when the component is already enabled. A disable request
     * is always written. Passing 1 or 2 selects the enabled or disabled state, and the flag 1
     * keeps the app process from being killed by the change.
     */
    private static void setComponentEnabled(Context context, ComponentName component, boolean enabled) {
        if (enabled && isComponentEnabled(context, component)) {
            return;
        }
        context.getPackageManager().setComponentEnabledSetting(component, enabled ? 1 : 2, 1);
        log.trace("Component[{}] state expected: {} -> new: {}", new Object[]{component.getShortClassName(), Boolean.valueOf(enabled), Boolean.valueOf(isComponentEnabled(context, component))});
    }

    /**
     * Schedules or cancels two persisted jobs on SystemJobServiceRetriever, each with a fixed id.
     * Job 1001 waits for a not-roaming network (type 3) and job 1000 waits for any network (type
     * 1). Scheduling again under the same id replaces the earlier job.
     */
    @TargetApi(24)
    private static void scheduleJobs(Context context, boolean activateMobile, boolean activateWifi) {
        JobScheduler jobSchedulerWifi = (JobScheduler) context.getSystemService("jobscheduler");
        if (activateWifi) {
            jobSchedulerWifi.schedule(new JobInfo.Builder(1001, new ComponentName(context, SystemJobServiceRetriever.class.getName())).setRequiredNetworkType(3).setPersisted(true).build());
        } else {
            jobSchedulerWifi.cancel(1001);
        }
        JobScheduler jobSchedulerMobile = (JobScheduler) context.getSystemService("jobscheduler");
        if (activateMobile) {
            jobSchedulerMobile.schedule(new JobInfo.Builder(1000, new ComponentName(context, SystemJobServiceRetriever.class.getName())).setRequiredNetworkType(1).setPersisted(true).build());
        } else {
            jobSchedulerMobile.cancel(1000);
        }
    }

    /**
     * From API 24 the unmetered-network job takes the place of the WifiReceiver component, which
     * is enabled or disabled only on older releases.
     */
    private void updateWifiReceiver(Context context, boolean activateWifi, boolean requiresSSIDMatch) {
        if (Build.VERSION.SDK_INT >= 24) {
            scheduleWifiJob(context, activateWifi, requiresSSIDMatch);
        } else {
            setComponentEnabled(context, new ComponentName(context, WifiReceiver.class), activateWifi);
        }
    }

    /**
     * Job 1002 waits for an unmetered network (type 2). It is held back by at least 15 minutes
     * (900000 ms) with a deadline at 18 minutes (1080000 ms) in two cases: when wifi is already
     * connected and some entry is pinned to particular networks, or when wifi is not connected but
     * the active network is unmetered. In all other cases it may run as soon as an unmetered
     * network appears.
     */
    @TargetApi(24)
    private void scheduleWifiJob(Context context, boolean activateWifi, boolean requiresSSIDMatch) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService("jobscheduler");
        if (activateWifi) {
            JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(1002, new ComponentName(context, SystemJobServiceRetriever.class.getName())).setRequiredNetworkType(2);
            if (NetworkUtils.isWifiConnected(context)) {
                if (requiresSSIDMatch) {
                    jobInfoBuilder.setMinimumLatency(900000L);
                    jobInfoBuilder.setOverrideDeadline(1080000L);
                }
            } else if (!((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered()) {
                jobInfoBuilder.setMinimumLatency(900000L);
                jobInfoBuilder.setOverrideDeadline(1080000L);
            }
            scheduler.schedule(jobInfoBuilder.setPersisted(true).build());
        } else {
            scheduler.cancel(1002);
        }
    }

    public static void removeJob(String caller, Context context, Who who) {
        enqueueIntent(caller, context, who, LAUNCH_TYPE.TYPE_REMOVE, null);
    }

    /**
     * The job id doubles as the schedule id for schedules. For accounts whose Who has no id yet,
     * the id is looked up through the account name and, if it is positive, stored in the Who so
     * later calls skip the lookup. A missing account yields 0. The long id is narrowed to int by
     * the cast.
     */
    private int getJobId(Who who) {
        long id;
        if (who.getType() == Schedule.TYPE.CALDAV) {
            if (who.getScheduleId() == 0) {
                AccountHelper accountHelper = new AccountHelper(this);
                Account account = accountHelper.getAccountByName(who.getAccountInfo());
                if (account == null) {
                    return 0;
                }
                id = accountHelper.getId(account);
                if (id > 0) {
                    who.setScheduleId(id);
                }
            } else {
                id = who.getScheduleId();
            }
        } else {
            id = who.getScheduleId();
        }
        return (int) id;
    }

    /**
     * Loads only once per instance, because lookupTable stays non-null afterwards. The live table
     * is a deep copy of the loaded snapshot, so editing entries does not change the snapshot. If
     * reading fails, both lists start empty, and the next save then overwrites or deletes the
     * corrupt file.
     */
    private void loadLookupTable() {
        try {
            if (this.lookupTable == null) {
                this.lookupTable = new ArrayList<>();
                this.savedLookupTable = new ArrayList<>();
                if (this.lookupFile.exists()) {
                    BufferedReader reader = null;
                    try {
                        long start = System.currentTimeMillis();
                        reader = new BufferedReader(new FileReader(this.lookupFile));
                        this.savedLookupTable = Who.readAll(reader);
                        log.debug("[TABLE] Loading of: {} entries took: {}ms", Integer.valueOf(this.savedLookupTable.size()), Long.valueOf(System.currentTimeMillis() - start));
                        this.lookupTable = copyOf(this.savedLookupTable);
                    } catch (Exception e) {
                        log.error("Loading lookuptable failed…", e);
                        this.savedLookupTable = new ArrayList<>();
                        this.lookupTable = new ArrayList<>();
                    } finally {
                        IoUtils.closeQuietly(reader);
                    }
                }
            }
        } finally {
            log.debug("Lookuptable: {}", (this.lookupTable == null || this.lookupTable.isEmpty()) ? "empty" : Integer.valueOf(this.lookupTable.size()));
        }
    }

    /**
     * Three outcomes. An empty table deletes the file. A table equal to the snapshot, compared
     * element by element through Who.equals, skips the write. Anything else writes the file and
     * refreshes the snapshot. If writing fails, the snapshot keeps its old content, so the next
     * call tries to write again.
     */
    private void saveLookupTable() {
        if (this.lookupTable == null || this.lookupTable.isEmpty()) {
            if (this.lookupFile.exists()) {
                log.debug("Lookup table deleted: {}", Boolean.valueOf(this.lookupFile.delete()));
            } else {
                log.debug("Lookup table already deleted…");
            }
        } else if (this.savedLookupTable.equals(this.lookupTable)) {
            log.debug("Lookuptable did not change, skip saving…");
        } else {
            BufferedWriter writer = null;
            try {
                long start = System.currentTimeMillis();
                writer = new BufferedWriter(new FileWriter(this.lookupFile));
                Who.writeAll(writer, this.lookupTable);
                log.debug("[TABLE] Saving of: {} entries took: {}ms", Integer.valueOf(this.lookupTable.size()), Long.valueOf(System.currentTimeMillis() - start));
                this.savedLookupTable = copyOf(this.lookupTable);
                log.debug("Saved {} values to lookuptable…", Integer.valueOf(this.lookupTable.size()));
            } catch (Exception e) {
                log.error("Saving lookuptable failed…", e);
            } finally {
                IoUtils.closeQuietly(writer);
            }
        }
    }

    /**
     * Makes independent copies by writing the entries with Who.writeAll into memory and parsing
     * them back with Who.readAll. The copy therefore holds only what that format stores. Any
     * failure is thrown to the caller.
     */
    private static ArrayList<Who> copyOf(ArrayList<Who> table) throws Exception {
        StringWriter out = new StringWriter();
        BufferedWriter writer = new BufferedWriter(out);
        Who.writeAll(writer, table);
        writer.close();
        return Who.readAll(new BufferedReader(new StringReader(out.toString())));
    }

    /**
     * Removes at most one entry, the first one findWhoIndex matches, and reports whether one was
     * found.
     */
    private boolean removeFromLookupTable(Who who) {
        int whoPosition = findWhoIndex(who);
        if (whoPosition != -1) {
            this.lookupTable.remove(whoPosition);
            return true;
        }
        return false;
    }

    /**
     * Fills in the network type and pinned networks only when the Who has no network type yet. An
     * empty account name means a schedule, which is read from the database. Otherwise the account
     * settings are used. A missing schedule or account, or a database error, leaves the fields
     * unset.
     */
    private void loadWhoDetails(Who who) {
        if (who.getNetworkType() == null) {
            if (TextUtils.isEmpty(who.getAccountInfo())) {
                try {
                    Schedule schedule = Database.getInstance(this).getSchedule(who.getScheduleId(), false);
                    if (schedule == null) {
                        return;
                    }
                    who.setNetworkType(schedule.getNetworkType());
                    who.setBssid(schedule.getNetworkPinning());
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            AccountHelper accountHelper = new AccountHelper(this);
            Account account = accountHelper.getAccountByName(who.getAccountInfo());
            if (account == null) {
                return;
            }
            who.setNetworkType(accountHelper.getNetworkType(account));
            who.setBssid(new ArrayList<WlanItem>(accountHelper.getNetworkPinning(account)));
        }
    }

    /**
     * Replaces the matching entry in place so the table keeps one entry per account or schedule.
     * Only a Who that findWhoIndex cannot match, such as one with schedule id 0 and no account, is
     * appended.
     */
    private void putInLookupTable(Who who) {
        int index = findWhoIndex(who);
        if (index != -1) {
            this.lookupTable.set(index, who);
        } else {
            this.lookupTable.add(who);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.lookupFile = new File(getCacheDir(), "joblookup");
    }

    /**
     * Ignores a boot request that comes less than 10 seconds after the last one recorded in
     * preferences, so repeated boot signals plan everything only once. Import, export and transfer
     * schedules get their next run from the schedule itself.
     */
    private void initializeAll() {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(this);
        if (System.currentTimeMillis() - preferenceStore.getLastBoot() < 10000L) {
            log.info("Boot called too frequent…");
            return;
        }
        preferenceStore.setLastBoot(System.currentTimeMillis());
        Database database = Database.getInstance(this);
        Schedule.TYPE[] types = new Schedule.TYPE[3];
        types[0] = Schedule.TYPE.IMPORT;
        types[1] = Schedule.TYPE.EXPORT;
        types[2] = Schedule.TYPE.TRANSFER;
        for (Schedule schedule : database.getSchedules(types)) {
            Who who = whoFromSchedule(schedule).setNextSync(schedule.computeNextRun());
            log.info("Initializing: {}", who);
            rescheduleWho(who);
        }
        // For accounts, computeNextSync is given a start time one interval before now. With an
        // hourly interval, for example, that start is 3600000 ms in the past.
        AccountHelper accountHelper = new AccountHelper(getBaseContext());
        Account[] accounts = accountHelper.getICalAccounts();
        for (Account account : accounts) {
            Interval interval = accountHelper.getInterval(account);
            Who who2 = whoFromAccount(getBaseContext(), account).setNextSync(interval.computeNextSync(System.currentTimeMillis() - interval.getInterval()));
            log.info("Initializing: {}", who2);
            rescheduleWho(who2);
        }
        if (Build.VERSION.SDK_INT >= 24) {
            scheduleContentTrigger(this, accounts);
        }
    }

    /**
     * Below API 24 only activateMobile matters, because it enables or disables
     * ConnectivityReceiver. The not-roaming flag has an effect only through the job path.
     */
    private static void scheduleConnectivityJob(Context context, boolean activateMobile, boolean activateWifi) {
        if (Build.VERSION.SDK_INT >= 24) {
            scheduleJobs(context, activateMobile, activateWifi);
        } else {
            setComponentEnabled(context, new ComponentName(context, ConnectivityReceiver.class), activateMobile);
        }
    }

    public static void retriggerJob(String caller, Context context, Who who) {
        enqueueIntent(caller, context, who, LAUNCH_TYPE.TYPE_ADD_FOR_RETRIGGER, null);
    }

    private Who getWhoFromIntent(Intent intent) {
        if (intent.hasExtra("jobserviceWho")) {
            return (Who) intent.getSerializableExtra("jobserviceWho");
        }
        return null;
    }

    /**
     * Accepts null for accounts and looks them up itself. Does nothing when there are no accounts.
     * Job 1004 fires on changes under the calendar content URI and its descendants (flag 1), after
     * the changes have been quiet for 5 minutes (300000 ms) and at most 30 minutes (1800000 ms)
     * after the first change.
     */
    public static void scheduleContentTrigger(Context context, Account[] accounts) {
        if (Build.VERSION.SDK_INT < 24) {
            return;
        }
        if (accounts == null) {
            accounts = new AccountHelper(context).getICalAccounts();
        }
        if (accounts != null && accounts.length != 0) {
            JobScheduler scheduler = (JobScheduler) context.getSystemService("jobscheduler");
            JobInfo.Builder jobInfoBuilderSync = new JobInfo.Builder(1004, new ComponentName(context, ContentProviderChangeReceiver.class.getName()));
            jobInfoBuilderSync.addTriggerContentUri(new JobInfo.TriggerContentUri(AndroidCalendar.CONTENT_URI, 1));
            jobInfoBuilderSync.setTriggerContentMaxDelay(1800000L).setTriggerContentUpdateDelay(300000L).build();
            scheduler.schedule(jobInfoBuilderSync.build());
        }
    }

    /**
     * Drops any waiting entry, because a regular trigger replaces the wait. Neither a next-sync
     * time nor an interval means the Who is no longer planned, so its triggers are cleared. A
     * next-sync time of 0 becomes now plus the interval, for example now plus 3600000 ms for an
     * hourly interval.
     */
    private void rescheduleWho(Who who) {
        removeFromLookupTable(who);
        long millis = who.getNextSync();
        long interval = getIntervalMillis(who);
        if (millis == 0 && interval == 0) {
            log.info("No interval, will clear triggers…");
            clearHooks(who);
            return;
        }
        if (millis == 0) {
            millis = System.currentTimeMillis() + interval;
        } else if (millis <= System.currentTimeMillis() + 30000L) {
            millis = System.currentTimeMillis() + 30000L;
            log.debug("Adjusting millis…");
        }
        scheduleWho(who, millis);
    }

    /**
     * Only entries waiting for the wrong network with a real network requirement count. Type ALL
     * turns on the any-network listener. NOT_ROAMING turns on the not-roaming job through the
     * hasWifi flag. WLAN turns on the unmetered job, and a WLAN entry with pinned networks also
     * makes that job delayed.
     */
    private void updateConnectivityState() {
        boolean hasMobile = false;
        boolean hasWifi = false;
        boolean hasAnyWifi = false;
        boolean hasPinnedWifi = false;
        for (Who item : this.lookupTable) {
            if (item.getSignal() != SIGNAL.FAILED_WRONG_NETWORK || item.getNetworkType() == NetworkTypeWidget.NETWORK_TYPE.NONE) {
                continue;
            }
            if (item.getNetworkType() == NetworkTypeWidget.NETWORK_TYPE.ALL) {
                hasMobile = true;
                continue;
            }
            if (item.getNetworkType() == NetworkTypeWidget.NETWORK_TYPE.NOT_ROAMING) {
                hasWifi = true;
                continue;
            }
            if (item.getNetworkType() == NetworkTypeWidget.NETWORK_TYPE.WLAN) {
                hasAnyWifi = true;
                if (item.getBssid() != null && item.getBssid().size() > 0) {
                    hasPinnedWifi = true;
                }
            }
        }
        scheduleConnectivityJob(this, hasMobile, hasWifi);
        // The wifi listener is only needed when no entry already waits for any network
        updateWifiReceiver(this, !hasMobile && hasAnyWifi, hasPinnedWifi);
    }

    public static void startJob(String caller, Context context, Who who) {
        startJobFromUser(caller, context, who, false);
    }

    /**
     * Below API 21 the alarm is cancelled through a PendingIntent built the same way as the one
     * set in scheduleWho, with the same request code and action. Accounts never had an alarm. From
     * API 21 the job is cancelled under the same id. Removing the periodic sync uses an empty
     * bundle, matching the one used when it was added. Errors are only logged.
     */
    private void clearHooks(Who who) {
        try {
            if (Build.VERSION.SDK_INT < 21) {
                if (who.getType() != Schedule.TYPE.CALDAV) {
                    ((AlarmManager) getSystemService("alarm")).cancel(createPendingIntent(getJobId(who), who));
                }
            } else {
                ((JobScheduler) getSystemService("jobscheduler")).cancel(getJobId(who));
            }
            Account account = new AccountHelper(this).getAccountByName(who.getAccountInfo());
            if (account != null) {
                ContentResolver.setSyncAutomatically(account, "com.android.calendar", false);
                ContentResolver.removePeriodicSync(account, "com.android.calendar", new Bundle());
            }
        } catch (Exception e) {
            log.error("Clearing hooks failed…", e);
        }
    }

    public static void addForConnectivity(String caller, Context context, Who who) {
        enqueueIntent(caller, context, who, LAUNCH_TYPE.TYPE_ADD_FOR_CONNECTIVITY, null);
    }

    /**
     * Asks for the current status of all table entries, to be sent as an intent with the given
     * action.
     */
    public static void sendWhoIsLeft(String caller, Context context, String backAction) {
        Bundle bundle = new Bundle();
        bundle.putString("backAction", backAction);
        enqueueIntent(caller, context, null, LAUNCH_TYPE.TYPE_WHO_IS_LEFT, bundle);
    }

    /**
     * Returns a fresh Who with its next sync set to now, or null when the account or schedule no
     * longer exists or the database fails. A null result makes onHandleWork treat the trigger as
     * invalid.
     */
    private Who loadWho(int id, int backoffCount) {
        // Ids from 100000 upwards belong to sync accounts, lower ids to schedules
        if (id >= 100000) {
            AccountHelper accountHelper = new AccountHelper(this);
            Account account = accountHelper.getAccountById(id);
            if (account != null) {
                return new Who(Schedule.TYPE.CALDAV, (long) id, account.name, System.currentTimeMillis(), accountHelper.getInterval(account), backoffCount, accountHelper.getNetworkType(account), accountHelper.getNetworkPinning(account));
            }
        } else {
            try {
                Database database = Database.getInstance(this);
                long scheduleId = (long) id;
                Schedule schedule = database.getSchedule(scheduleId, false);
                if (schedule != null) {
                    return new Who(schedule.getType(), scheduleId, null, System.currentTimeMillis(), schedule.getInterval(), backoffCount, schedule.getNetworkType(), schedule.getNetworkPinning());
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Clears the platform triggers first and then the table entry, so neither a planned run nor a
     * network wait is left behind.
     */
    private void removeWho(Who who) {
        clearHooks(who);
        if (removeFromLookupTable(who)) {
            log.debug("Removed from connectivity change listening…");
        }
    }

    /**
     * Only the explicit enabled state (1) counts. The default state therefore reads as not
     * enabled, which makes setComponentEnabled write the setting.
     */
    private static boolean isComponentEnabled(Context context, ComponentName component) {
        return 1 == context.getPackageManager().getComponentEnabledSetting(component);
    }

    public static void addForBackoff(String caller, Context context, Who who) {
        enqueueIntent(caller, context, who, LAUNCH_TYPE.TYPE_ADD_FOR_BACKOFF, null);
    }

    public static void startJobFromUser(String caller, Context context, Who who, boolean fromUser) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromUser", fromUser);
        enqueueIntent(caller, context, who, LAUNCH_TYPE.TYPE_FORCED_START, bundle);
    }

    /**
     * A missing type yields -1. The values() lookup in onHandleWork then throws, and its general
     * catch logs the error and skips the request.
     */
    private int getLaunchType(Intent intent) {
        if (intent.hasExtra("jobserviceType")) {
            return intent.getIntExtra("jobserviceType", -1);
        }
        return -1;
    }

    /**
     * Account entries match on account name, even if their schedule ids differ. Schedule entries
     * match on a non-zero schedule id, so a schedule Who with id 0 never matches anything.
     */
    private int findWhoIndex(Who who) {
        int position = 0;
        boolean forSync = !TextUtils.isEmpty(who.getAccountInfo());
        while (position < this.lookupTable.size()) {
            Who startWho = this.lookupTable.get(position);
            if (forSync) {
                if (TextUtils.equals(who.getAccountInfo(), startWho.getAccountInfo())) {
                    return position;
                }
            } else if (who.getScheduleId() != 0 && who.getScheduleId() == startWho.getScheduleId()) {
                return position;
            }
            position++;
        }
        return -1;
    }

    /**
     * Starts from the interval the Who carries and prefers the current one from the account or
     * database when that can be read. The chosen interval is stored back into the Who, and
     * scheduleWho later relies on it for the periodic sync. An interval with no day selected
     * counts as 0, meaning nothing repeats.
     */
    private long getIntervalMillis(Who who) {
        Schedule schedule;
        Interval interval = null;
        if (who.getInterval() != null) {
            interval = who.getInterval();
        }
        if (who.getType() == Schedule.TYPE.CALDAV) {
            AccountHelper accountHelper = new AccountHelper(this);
            Account account = accountHelper.getAccountByName(who.getAccountInfo());
            if (account != null) {
                interval = accountHelper.getInterval(account);
            }
        } else {
            try {
                Database database = Database.getInstance(this);
                schedule = database.getSchedule(who.getScheduleId(), false);
            } catch (Exception e) {
                schedule = null;
            }
            if (schedule != null) {
                interval = schedule.getInterval();
            }
        }
        if (interval != null) {
            who.setInterval(interval);
            if (interval.hasAnyDay()) {
                return interval.getInterval();
            }
        }
        return 0;
    }

    /**
     * Used by planned triggers that carry only a numeric id. The full Who is rebuilt from that id
     * in onHandleWork.
     */
    public static void startJobById(String caller, Context context, int id, int backoffCount) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putInt("jobserviceBackoffCount", backoffCount);
        enqueueIntent(caller, context, null, LAUNCH_TYPE.TYPE_FORCED_START_ID, bundle);
    }

    private void markWrongNetwork(Who who) {
        putInLookupTable(who.setSignal(SIGNAL.FAILED_WRONG_NETWORK));
    }

    /**
     * A new request without a backoff count takes over the count of the entry it replaces, so
     * repeated failures keep growing the backoff. The old entry is removed before the network
     * check. A started run therefore leaves no entry behind, while a refused run is added back as
     * waiting.
     */
    private void runWho(Who who, String caller, boolean fromUser) {
        boolean allowedToRun;
        int whoPosition = findWhoIndex(who);
        if (whoPosition != -1) {
            Who previousWho = this.lookupTable.get(whoPosition);
            if (who.getBackOffCount() == 0) {
                who.setBackOffCount(previousWho.getBackOffCount());
            }
            this.lookupTable.remove(whoPosition);
        }
        loadWhoDetails(who);
        try {
            allowedToRun = NetworkUtils.checkNetworkType(this, who.getNetworkType(), who.getBssid()) == NetworkUtils.STATUS.OK;
        } catch (CoarseLocationException e) {
            allowedToRun = true;
        }
        if (allowedToRun) {
            try {
                startWho(who, caller, fromUser);
                return;
            } catch (FileNotFoundException e2) {
                log.warn("{} not valid anymore…", who);
                removeWho(who);
                return;
            }
        }
        // The wrong-network state is announced as a start followed by a failure, so listeners see
        // a complete attempt.
        this.lookupTable.add(who.setSignal(SIGNAL.FAILED_WRONG_NETWORK));
        Broadcaster broadcaster = who.getType() == Schedule.TYPE.CALDAV ? Broadcaster.forSync(this, who.getAccountInfo()) : Broadcaster.forSchedule(this, who.getScheduleId());
        broadcaster.sendStarted();
        broadcaster.sendFailedWrongNetwork();
        IoUtils.closeQuietly(broadcaster);
    }

    public static void sendBoot(Context context, String caller) {
        enqueueIntent(caller, context, null, LAUNCH_TYPE.TYPE_BOOT, null);
    }

    /**
     * The wlan item is optional. Without it, matchesNetwork cannot resume any WLAN entry.
     */
    public static void sendConnectivityChange(String caller, Context context, WlanItem wlanItem) {
        Bundle bundle = new Bundle();
        if (wlanItem != null) {
            bundle.putSerializable("jobserviceWlanItem", wlanItem);
        }
        enqueueIntent(caller, context, null, LAUNCH_TYPE.TYPE_CONNECTIVITY_CHANGE, bundle);
    }

    /**
     * Every request shares the JobIntentService job id 1003, so requests are handled one after
     * another. The launch type travels as its enum ordinal and is turned back into the enum with
     * values(), so both sides depend on the enum order.
     */
    private static void enqueueIntent(String caller, Context context, Who who, LAUNCH_TYPE launchType, Bundle bundle) {
        Intent intent = new Intent();
        intent.putExtra("jobserviceType", launchType.ordinal());
        if (who != null) {
            intent.putExtra("jobserviceWho", who);
        }
        intent.putExtra("caller", caller);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        JobIntentService.enqueueWork(context, JobService.class, 1003, intent);
    }

    /**
     * Builds a Who with no next-sync time and no backoff. rescheduleWho and scheduleWho then fall
     * back to the interval.
     */
    public static Who whoFromSchedule(Schedule schedule) {
        return new Who(schedule.getType(), schedule.getId(), null, 0L, schedule.getInterval(), 0, schedule.getNetworkType(), schedule.getNetworkPinning());
    }

    /**
     * The schedule id is left at 0, and getJobId resolves it from the account name when it is
     * first needed.
     */
    public static Who whoFromAccount(Context context, Account account) {
        AccountHelper accountHelper = new AccountHelper(context);
        return new Who(Schedule.TYPE.CALDAV, 0L, account.name, 0L, accountHelper.getInterval(account), 0, accountHelper.getNetworkType(account), new ArrayList<>(accountHelper.getNetworkPinning(account)));
    }

    /**
     * The order is fixed: load the table, handle one request, recompute the listeners from the new
     * table, then save. Every launch type goes through the listener update and the save, and the
     * log file is closed on every path.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        try {
            Who who;
            loadLookupTable();
            LAUNCH_TYPE launch_type = LAUNCH_TYPE.values()[getLaunchType(intent)];
            if (launch_type == LAUNCH_TYPE.TYPE_FORCED_START_ID) {
                int jobId = intent.getIntExtra("id", -1);
                who = loadWho(jobId, intent.getIntExtra("jobserviceBackoffCount", 0));
                // A trigger whose account or schedule is gone removes the first table entry with
                // the same job id, then updates and saves the table on its own before returning
                // early.
                if (who == null) {
                    log.warn("Found invalid trigger with jobId {} caller {}…", Integer.valueOf(jobId), intent.getStringExtra("caller"));
                    Iterator<Who> iterator = this.lookupTable.iterator();
                    while (iterator.hasNext()) {
                        if (getJobId(iterator.next()) == jobId) {
                            iterator.remove();
                            break;
                        }
                    }
                    updateConnectivityState();
                    saveLookupTable();
                    AndroidLogger.closeLogFile();
                    return;
                }
            } else {
                who = getWhoFromIntent(intent);
            }
            String caller = intent.getStringExtra("caller");
            if (launch_type != LAUNCH_TYPE.TYPE_WHO_IS_LEFT) {
                log.info("{} -> {}, subject: {}", new Object[]{caller, launch_type, who != null ? who : "-"});
            }
            switch (launch_type) {
                case TYPE_ADD_FOR_BACKOFF:
                    scheduleBackoff(who);
                    break;
                case TYPE_ADD_FOR_CONNECTIVITY:
                    markWrongNetwork(who);
                    break;
                case TYPE_ADD_FOR_RETRIGGER:
                    rescheduleWho(who);
                    break;
                case TYPE_REMOVE:
                    removeWho(who);
                    break;
                case TYPE_CONNECTIVITY_CHANGE:
                    resumeWaitingWho((WlanItem) intent.getSerializableExtra("jobserviceWlanItem"), caller);
                    break;
                case TYPE_FORCED_START:
                // A forced start by id runs the Who rebuilt by loadWho.
                case TYPE_FORCED_START_ID:
                    runWho(who, caller, intent.getBooleanExtra("fromUser", false));
                    break;
                case TYPE_BOOT:
                    initializeAll();
                    break;
                case TYPE_WHO_IS_LEFT:
                    broadcastStatus(intent.getStringExtra("backAction"));
                    break;
                default:
                    break;
            }
            updateConnectivityState();
            saveLookupTable();
        } catch (Exception e) {
            log.error("JobService failed…", e);
        }
        AndroidLogger.closeLogFile();
    }

    /**
     * The entry waits with a backoff signal while a one-shot run is planned. Backoff count 3 gives
     * 3² = 9 minutes, which is 540000 ms. A count of 0 plans the run for now, and scheduleWho then
     * sets a latency of 0 on API 21 and above.
     */
    private void scheduleBackoff(Who who) {
        putInLookupTable(who.setSignal(SIGNAL.FAILED_BACKOFF));
        // Backoff grows quadratically in minutes
        scheduleWho(who, System.currentTimeMillis() + ((long) (Math.pow((double) who.getBackOffCount(), 2.0d) * 60000.0d)));
    }

    private Intent buildIntent(int scheduleId, int backoffCount) {
        return buildRunningMuiniIntent(this, scheduleId, backoffCount);
    }

    /**
     * The action includes the schedule id, so PendingIntents for different schedules stay distinct
     * even though their extras differ. The id is stored as a long under "schedule" together with
     * the backoff count.
     */
    private static Intent buildRunningMuiniIntent(Context context, int scheduleId, int backoffCount) {
        Intent intentStorreStart = new Intent(context, RunningMuini.class);
        intentStorreStart.putExtra("schedule", (long) scheduleId);
        intentStorreStart.setAction("maumauSchedule" + scheduleId);
        intentStorreStart.putExtra("jobserviceBackoffCount", backoffCount);
        return intentStorreStart;
    }

    /**
     * The request code is the schedule id, and flag 134217728 (update current) puts the latest
     * backoff count into any existing PendingIntent.
     */
    private PendingIntent createPendingIntent(int scheduleId, Who who) {
        return PendingIntent.getService(this, scheduleId, buildIntent(scheduleId, who.getBackOffCount()), 134217728);
    }

    /**
     * An account that no longer exists plans nothing. A time of 0 means one interval from now, and
     * without an interval nothing is planned. Because the job id comes from getJobId, planning the
     * same Who again replaces its earlier job or alarm.
     */
    private void scheduleWho(Who who, long millis) {
        int id = getJobId(who);
        if (who.getType() == Schedule.TYPE.CALDAV && new AccountHelper(this).getAccountByName(who.getAccountInfo()) == null) {
            return;
        }
        long interval = getIntervalMillis(who);
        if (millis == 0) {
            if (interval <= 0) {
                return;
            }
            millis = System.currentTimeMillis() + interval;
        }
        // Below API 21 only schedules get alarms. A repeating wake-up alarm is used when an
        // interval exists, otherwise a single one.
        if (Build.VERSION.SDK_INT < 21) {
            if (who.getType() != Schedule.TYPE.CALDAV) {
                if (interval > 0) {
                    ((AlarmManager) getSystemService("alarm")).setRepeating(0, millis, interval, createPendingIntent(id, who));
                } else {
                    ((AlarmManager) getSystemService("alarm")).set(0, millis, createPendingIntent(id, who));
                }
            }
        } else {
            JobScheduler scheduler = (JobScheduler) getSystemService("jobscheduler");
            // The absolute time is turned into a delay with a one-minute window. A run planned 30
            // seconds ahead, for example, gets a latency of 30000 ms and a deadline of 90000 ms.
            // The extras carry the id and backoff count that the receiver needs to call
            // startJobById.
            long nextRun = millis - System.currentTimeMillis();
            PersistableBundle bundle = new PersistableBundle();
            bundle.putInt("id", id);
            bundle.putInt("jobserviceBackoffCount", who.getBackOffCount());
            JobInfo.Builder jobInfoBuilderSync = new JobInfo.Builder(id, new ComponentName(this, PlannedOperationJobReceiver.class)).setPersisted(true).setExtras(bundle);
            jobInfoBuilderSync.setMinimumLatency(nextRun);
            jobInfoBuilderSync.setOverrideDeadline(nextRun + 60000L);
            scheduler.schedule(jobInfoBuilderSync.build());
        }
        // Accounts also get automatic sync and a periodic sync from the platform, using the
        // interval stored into the Who by getIntervalMillis.
        if (who.getType() == Schedule.TYPE.CALDAV) {
            Account account = new AccountHelper(this).getAccountByName(who.getAccountInfo());
            ContentResolver.setSyncAutomatically(account, "com.android.calendar", true);
            ContentResolver.addPeriodicSync(account, "com.android.calendar", new Bundle(), who.getInterval().getIntervalSeconds());
        }
    }

    /**
     * Returns true when a run was started. For an account that is already syncing, it marks the
     * Who as started and returns false, so callers keep a waiting entry. The sync request is
     * forced and expedited and passes along whether the user asked for it.
     */
    private boolean startSchedule(int scheduleId, Who who, String caller, boolean fromUser) throws FileNotFoundException {
        if (who.getType() != Schedule.TYPE.CALDAV) {
            try {
                if (Database.getInstance(this).getSchedule(scheduleId) == null) {
                    throw new FileNotFoundException();
                }
            } catch (Exception e) {
            }
            RunningMuini.startServiceCompat(this, buildRunningMuiniIntent(this, scheduleId, who.getBackOffCount()));
            return true;
        }
        Account account = new AccountHelper(this).getAccountByName(who.getAccountInfo());
        if (account != null) {
            if (ContentResolver.isSyncActive(account, AndroidCalendar.AUTHORITY)) {
                who.setSignal(SIGNAL.STARTED);
                log.info("Already syncing: {}, caller: {}, from user: {}", new Object[]{account.name, caller, Boolean.valueOf(fromUser)});
                return false;
            }
            Bundle extras = new Bundle();
            extras.putBoolean("force", true);
            extras.putBoolean("fromUser", fromUser);
            extras.putBoolean("expedited", true);
            ContentResolver.requestSync(account, AndroidCalendar.AUTHORITY, extras);
            return true;
        }
        // A missing account is announced as non-existent, and the FileNotFoundException that
        // follows tells callers to drop the Who.
        Broadcaster broadcaster = null;
        try {
            broadcaster = Broadcaster.forSync(this, who.getAccountInfo());
            broadcaster.sendFailedNonExistent();
        } catch (Exception e2) {
        } finally {
            IoUtils.closeQuietly(broadcaster);
        }
        throw new FileNotFoundException();
    }

    /**
     * Adds one extra per entry that has a signal: the key is the sync or schedule key and the
     * value is the signal ordinal. The status-update action goes straight to the start widgets
     * instead of being sent as a broadcast.
     */
    private void broadcastStatus(String backAction) {
        Intent intent = new Intent(backAction);
        for (Who who : this.lookupTable) {
            if (who.getSignal() != null) {
                intent.putExtra(who.getType() == Schedule.TYPE.CALDAV ? Broadcaster.syncKey(who.getAccountInfo()) : Broadcaster.scheduleKey(who.getScheduleId()), who.getSignal().ordinal());
            }
        }
        if ("tk.beldavio.icalimportexport.JOB_SERVICE_STATUS_UPDATE".equals(backAction)) {
            StartWidget.updateAllWidgets(getBaseContext(), intent, AppWidgetManager.getInstance(getBaseContext()));
        } else {
            sendBroadcast(intent);
        }
    }

    /**
     * Walks the table with an explicit iterator so entries can be removed during the walk. Only
     * entries waiting for the wrong network whose requirement the current network meets are tried.
     * An entry stays when startWho reports no new start, and is dropped with its hooks when its
     * account is gone.
     */
    private void resumeWaitingWho(WlanItem forBssid, String caller) {
        log.debug("Checking {}", Integer.valueOf(this.lookupTable.size()));
        Iterator<Who> iterator = this.lookupTable.iterator();
        while (iterator.hasNext()) {
            Who who = iterator.next();
            if (who.getSignal() == SIGNAL.FAILED_WRONG_NETWORK && matchesNetwork(who, forBssid)) {
                try {
                    if (startWho(who, caller, false)) {
                        iterator.remove();
                    }
                } catch (FileNotFoundException e) {
                    log.warn("{} not valid anymore…", who);
                    iterator.remove();
                    clearHooks(who);
                }
            }
        }
    }

    /**
     * ALL always matches and NOT_ROAMING asks for the current connection. WLAN needs a reported
     * wlan item: with no pinned networks any wifi matches, otherwise one pinned item has to match
     * it. Every other type never matches.
     */
    private boolean matchesNetwork(Who who, WlanItem forBssid) {
        if (who.getNetworkType() == NetworkTypeWidget.NETWORK_TYPE.ALL) {
            return true;
        }
        if (who.getNetworkType() == NetworkTypeWidget.NETWORK_TYPE.NOT_ROAMING) {
            return NetworkUtils.isConnectedNotRoaming(this);
        }
        if (who.getNetworkType() != NetworkTypeWidget.NETWORK_TYPE.WLAN || forBssid == null) {
            return false;
        }
        if (who.getBssid() == null || who.getBssid().isEmpty()) {
            return true;
        }
        for (WlanItem wlanItem : who.getBssid()) {
            if (wlanItem.matches(forBssid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The next regular run is planned even when no new start happened. If startSchedule throws,
     * the planning is skipped because the exception is passed on.
     */
    private boolean startWho(Who who, String caller, boolean fromUser) throws FileNotFoundException {
        log.debug("Starting: {}", who);
        boolean started = startSchedule(getJobId(who), who, caller, fromUser);
        scheduleWho(who, 0L);
        return started;
    }

    /**
     * Sent as ordinals, so adding or reordering constants changes how already queued intents are
     * read.
     */
    enum LAUNCH_TYPE {
        TYPE_REMOVE,
        TYPE_ADD_FOR_CONNECTIVITY,
        TYPE_ADD_FOR_BACKOFF,
        TYPE_ADD_FOR_RETRIGGER,
        TYPE_CONNECTIVITY_CHANGE,
        TYPE_FORCED_START,
        TYPE_BOOT,
        TYPE_WHO_IS_LEFT,
        TYPE_FORCED_START_ID
    }
}
