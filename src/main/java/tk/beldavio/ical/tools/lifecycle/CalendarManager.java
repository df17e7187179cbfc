/*
 * Keeps one shared manager that reads the device calendars on a background thread, applies
 * one-time migrations to them and hands the list to waiting callbacks and registered listeners. A
 * load begins in checkPermissionAndLoad, which marks the data dirty. startLoadIfDirty starts a
 * CalendarLoader only if no load is running. CalendarLoadedTask then posts the result through the
 * handler to deliverCalendars, which reloads again if a change arrived in the meantime. setUp must
 * run before any load because it supplies the application context and handler. setUp and tearDown
 * calls are counted, so the change receiver is registered when the count reaches one and released,
 * together with the instance, when it drops back to zero. Activity pause and resume calls trigger
 * a reload when the app returns after more than three seconds in the background.
 */
package tk.beldavio.ical.tools.lifecycle;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import app.task.ContinueCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.UriTools;
import tk.beldavio.icalimportexport.R;

public class CalendarManager {

    /**
     * Broadcast action used when no instance exists; the receiver registered in setUp turns it
     * into a reload.
     */
    public static String calendarChangeAction = "calendarmanagerbroadcastnotifychange";

    final static Logger logger = LoggerFactory.getLogger("tk.beldavio.ical.tools.calendar.CalendarManager");

    public interface CalendarsCallback {
        void onCalendarsLoaded(List<AndroidCalendar> calendars);
    }

    private class CalendarChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("Received calendar change.");
            checkPermissionAndLoad();
        }
    }

    /**
     * Wraps a caller's callback so that, when calendars arrive, the panel is hidden and the
     * callback runs only if the ContinueCheck still allows it; otherwise the result is dropped and
     * the panel is left untouched.
     */
    private class ProgressListener implements CalendarsCallback {

        public LoadingPanelView view;

        public CalendarsCallback listener;
        private ContinueCheck condition;

        public ProgressListener(LoadingPanelView view, CalendarsCallback listener, ContinueCheck condition) {
            this.view = view;
            this.listener = listener;
            this.condition = condition;
        }

        @Override
        public void onCalendarsLoaded(List<AndroidCalendar> calendars) {
            if (condition.canContinue()) {
                view.hide();
                listener.onCalendarsLoaded(calendars);
            }
        }
    }

    private Handler handler;
    /**
     * True from the moment a loader thread starts until CalendarLoadedTask runs or the load
     * throws; package-visible so the task can clear it.
     */
    boolean loading;
    /**
     * Set when a reload is wanted; if set while a load is running, deliverCalendars starts another
     * load instead of notifying anyone.
     */
    private boolean dirty;
    private BroadcastReceiver changeReceiver;

    private static CalendarManager instance;

    private List<AndroidCalendar> calendars;
    /**
     * Time of the last pause, or of setup; onActivityResumed measures the time spent in the
     * background from it.
     */
    private static long lastBackgroundTime = 0;

    private Context appContext;

    private boolean convertLegacy;

    private boolean migrateSyncEvents;

    /**
     * Callbacks waiting for the next delivery; drained in last-in, first-out order, each entry
     * called once, so a callback queued twice runs twice.
     */
    private Stack<CalendarsCallback> pendingCallbacks = new Stack<CalendarManager.CalendarsCallback>();

    /**
     * Number of setUp calls minus tearDown calls; activityCount is resumed minus paused
     * activities.
     */
    private int setupCount = 0;
    private int activityCount = 0;

    private final List<CalendarsCallback> listeners = new ArrayList<CalendarsCallback>();

    private CalendarManager(Context context) {
        // Read once per instance, so the legacy conversion is attempted on every load of this
        // manager until a new instance is created.
        convertLegacy = !PreferenceStore.getInstance(context).isLocalCalendarsMigrated();
        migrateSyncEvents = false;
    }

    /**
     * Runs on the CalendarLoader thread. If it fails, only loading is cleared and nothing is
     * delivered, so queued callbacks keep waiting for a later successful load.
     */
    final void loadCalendars() {
        try {
            List<AndroidCalendar> calendars = CalendarTools.loadAllCalendars(appContext);
            runMigrations(calendars);
            handler.post(new CalendarLoadedTask(this, calendars));
        } catch (Exception e) {
            loading = false;
            logger.error("Calendarloading failed.", e);
        }
    }

    /**
     * Without WRITE_CALENDAR, dirty is not set, nothing loads, and any queued callbacks stay
     * pending.
     */
    private synchronized void checkPermissionAndLoad() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            dirty = true;
            startLoadIfDirty();
        } else {
            logger.error("No permission to calendars…");
        }
    }

    /**
     * Keeps to one loader thread at a time; a request made during a load only leaves dirty set,
     * and deliverCalendars picks it up.
     */
    private synchronized void startLoadIfDirty() {
        if (!loading && dirty) {
            dirty = false;
            loading = true;
            new CalendarLoader(this).start();
        } else {
            logger.debug("Not loading anything. isloading: {}, isdirty: {}", loading, dirty);
        }
    }

    public void removeListener(CalendarsCallback listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public synchronized void onActivityPaused() {
        activityCount--;
        lastBackgroundTime = System.currentTimeMillis();
    }

    /**
     * Reloads only when no activity was active and the gap exceeds 3000 ms. For example, a pause
     * at 10000 followed by a resume at 14000 gives 4000, so it reloads, while a resume at 12000
     * does not. The count is raised after the check so the check sees the state before this
     * activity.
     */
    public synchronized void onActivityResumed() {
        if (activityCount == 0
                && (System.currentTimeMillis() - lastBackgroundTime) > 3000) {
            // Comming from background.
            logger.debug("Activity comming from background.");
            checkPermissionAndLoad();
        }

        activityCount++;
    }

    /**
     * Uses the live instance directly and logs its errors instead of throwing; with no instance it
     * falls back to a broadcast, which has an effect only while a CalendarChangeReceiver is
     * registered.
     */
    public synchronized static void notifyCalendarChanged(Context context) {
        if (instance != null) {
            logger.debug("Directly notifiying calendar manager.");
            try {
                instance.checkPermissionAndLoad();
            } catch (Throwable e) {
                logger.error("Manager loading failed…", e);
            }
        } else {
            logger.debug("Sending broadcast.");
            context.sendBroadcast(new Intent(calendarChangeAction));
        }
    }

    /**
     * For each matching calendar, zeroes the sync-events and sync-enabled columns through its row
     * URI with the account as query parameters; an update count of 1 is logged as success. An
     * exception ends the loop early.
     */
    private void migrateSyncEvents(List<AndroidCalendar> calendars) {
        try {
            for (final AndroidCalendar c : calendars) {

                if (AndroidCalendar.needsSyncEventsMigration(c.getAccountName(), c.getAccountType())) {
                    // Needs migration...
                    Uri calendarUri = UriTools.withQueryParams(AndroidCalendar.CALENDARS_URI, c.getAccountName(),
                            c.getAccountType());

                    // and set to zero
                    ContentValues values = new ContentValues();
                    values.put(AndroidCalendar.COLUMN_SYNC_EVENTS, 0);
                    values.put(AndroidCalendar.COLUMN_SYNC_ENABLED, 0);

                    int update = appContext.getContentResolver().update(UriTools.appendId(calendarUri, c.getId()),
                            values, null, null);

                    logger.info("Setting sync_events to 0 on: {} -> {}", c.getDisplayName(), update == 1);
                }
            }
        } catch (Exception e) {
            logger.error("Migrating calendars sync_events to 0 failed.", e);
        }

        // Reached even after a failure, so the migration is not retried.
        PreferenceStore.getInstance(appContext).markLocalCalendarsSyncEventMigrated();
    }

    public synchronized void setUp(Context context) {
        setupCount++;

        if (setupCount <= 1) {
            logger.debug("Calendarmanager set up.");
            appContext = context.getApplicationContext();
            handler = new Handler();
            // Reset so that an activity resume right after setup does not start a second load
            // within three seconds.
            lastBackgroundTime = System.currentTimeMillis();
            checkPermissionAndLoad();
            changeReceiver = new CalendarChangeReceiver();
            appContext.registerReceiver(changeReceiver, new IntentFilter(calendarChangeAction));
        }
    }

    /**
     * Created lazily; after tearDown clears it, the next call builds a fresh manager that reads
     * the migration preference again.
     */
    public static CalendarManager getInstance(Context context) {
        if (instance == null) {
            instance = new CalendarManager(context);
        }
        return instance;
    }

    /**
     * Passing forced tears down regardless of the count. Unregister errors, such as a receiver
     * that is no longer registered, are ignored.
     */
    public synchronized void tearDown(boolean forced) {
        setupCount--;

        if (setupCount == 0 || forced) {
            logger.debug("Calendarmanager destroyed. Forced: {}", forced);
            if (changeReceiver != null) {
                try {
                    appContext.unregisterReceiver(changeReceiver);
                } catch (Exception e) {
                    // Noop
                }
                changeReceiver = null;
            }
            // With no instance, notifyCalendarChanged falls back to broadcasting and getInstance
            // creates a new manager; this object's other fields stay as they are.
            instance = null;
        }
    }

    public static CalendarManager getExistingInstance() {
        return instance;
    }

    /**
     * Duplicate listeners are ignored; listeners are notified on every delivery that is not
     * replaced by a reload.
     */
    public void addListener(CalendarsCallback listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Runs before delivery, but the list passed on is the one read before these database updates,
     * so converted calendars keep their old account values in memory.
     */
    private void runMigrations(List<AndroidCalendar> calendars) {
        if (convertLegacy) {
            convertLegacyCalendars(calendars);
        }
        if (migrateSyncEvents) {
            migrateSyncEvents(calendars);
        }
    }

    public synchronized void release() {
        tearDown(false);
    }

    /**
     * Returns on the legacy API without marking the migration as done. The mark is written only if
     * the whole loop completes; per-calendar failures are caught in convertLegacyCalendar, but an
     * exception here, such as a null account type, skips the mark.
     */
    private void convertLegacyCalendars(List<AndroidCalendar> calendars) {

        if (AndroidCalendar.LEGACY_API) {
            return;
        }

        try {
            for (final AndroidCalendar c : calendars) {

                if (c.getAccountType().equals(Constants.localPackageName)
                        && c.getAccountName().equals("icalimportexport")) {

                    logger.info("Converting old legacy calendar: {} to use local type.", c.getDisplayName());
                    convertLegacyCalendar(c, appContext);
                }
            }

            PreferenceStore.getInstance(appContext).markLocalCalendarsMigrated();
        } catch (Exception e) {
            logger.error("No calendar check was possible.");
        }
    }

    /**
     * Returns true when the callback is queued for a later delivery and false when it ran
     * immediately with the cached list. With no list yet, it also triggers a load. During a load
     * the callback is queued rather than given the older cached list.
     */
    public synchronized boolean requestCalendars(CalendarsCallback listener) {
        if (calendars == null) {
            logger.debug("Calendars are null… {}", calendars == null);
            pendingCallbacks.add(listener);
            checkPermissionAndLoad();
            return true;
        }

        if (loading) {
            logger.debug("Currently in loading, hook will be called later.");
            pendingCallbacks.add(listener);
            return true;
        } else {
            logger.debug("Returning calendars immediately.");
            listener.onCalendarsLoaded(calendars);
            return false;
        }
    }

    /**
     * The loading text is shown only when the request was queued; ProgressListener hides the panel
     * when the calendars arrive.
     */
    public synchronized boolean requestCalendarsWithProgress(CalendarsCallback callback, LoadingPanelView loadingPanelView,
                                                             ContinueCheck continueCheck) {
        if (requestCalendars(new ProgressListener(loadingPanelView, callback, continueCheck))) {
            loadingPanelView.showErrorText(R.string.task_loading_calendars);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves the calendar to the local account type under the account name "icalimportexport"; the
     * row URI carries that same account as query parameters.
     */
    private void convertLegacyCalendar(AndroidCalendar c, Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put(AndroidCalendar.COLUMN_ACCOUNT_NAME, "icalimportexport");
            values.put(AndroidCalendar.COLUMN_ACCOUNT_TYPE, AndroidCalendar.ACCOUNT_TYPE_LOCAL);

            Uri calendarUri = UriTools.withQueryParams(UriTools.appendId(AndroidCalendar.CALENDARS_URI, c.getId()),
                    "icalimportexport", AndroidCalendar.ACCOUNT_TYPE_LOCAL);

            int updated = context.getContentResolver().update(calendarUri, values, null, null);
            logger.info("Converted old legacy calendar {}: {}", c.getDisplayName(), updated);
        } catch (Exception e) {
            logger.error("Conversion of legacy calendar failed.");
        }
    }

    /**
     * Runs on the handler thread through CalendarLoadedTask. The list is stored first, so requests
     * made in between are answered from it. If a change arrived during the load, another load
     * starts and all callbacks wait for it. The listener snapshot lets listeners add or remove
     * themselves while being notified.
     */
    synchronized void deliverCalendars(List<AndroidCalendar> calendars) {
        this.calendars = calendars;
        if (dirty) {
            // OMG we have a calendar change. Reload…
            startLoadIfDirty();
        } else {
            while (pendingCallbacks.size() > 0) {
                pendingCallbacks.pop().onCalendarsLoaded(calendars);
            }

            List<CalendarsCallback> snapshot;
            synchronized (listeners) {
                snapshot = new ArrayList<CalendarsCallback>(listeners);
            }
            for (CalendarsCallback listener : snapshot) {
                listener.onCalendarsLoaded(calendars);
            }
        }
    }
}
