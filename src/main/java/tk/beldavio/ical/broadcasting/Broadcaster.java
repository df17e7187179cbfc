/*
 * Publishes the progress of one sync or one schedule run as broadcasts inside this app, and can
 * replay the latest one. A factory (forSync, forAccount or forSchedule) fixes an ID key such as
 * "S>:<me" or "P>:<42" and picks which of the two action families each SIGNAL maps to. Every send
 * method funnels into sendSignalWithExtras, which attaches the ID, an optional chapter key and
 * extras, remembers the intent and, when widget info was found, updates that widget. The
 * constructor registers a receiver for the matching resend action, so broadcasting
 * resendSyncAction or resendScheduleAction replays the last intent; call close() once when done to
 * unregister it.
 */
package tk.beldavio.ical.broadcasting;

import android.accounts.Account;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import java.io.Closeable;

import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.widget.StartWidget;
import tk.beldavio.ical.widget.WidgetInfo;

/**
 * Sends signal broadcasts for a sync or a schedule and resends the last one on request.
 */

public class Broadcaster implements Closeable {

    /**
     * Fetched only when widget info exists; otherwise it stays null and is not used.
     */
    private AppWidgetManager appWidgetManager;
    /**
     * Created and registered in the constructor for the object's whole lifetime; close()
     * unregisters it.
     */
    private BroadcastReceiver resendReceiver;

    /**
     * The key is a family prefix, the separator ">:<", then the id, and parseIdExtra splits on the
     * same separator; for example, account "me" gives "S>:<me".
     */
    public static String syncKey(String key) {
        return "S" + ">:<" + key;
    }

    /**
     * Must equal the resend prefix plus syncKey(key), because the constructor listens for that
     * prefix plus broadcastKey; for "me" this is the prefix followed by "S>:<me".
     */
    public static String resendSyncAction(String key) {
        return "tk.beldavio.icalimportexport.Broadcaster.Resend." + "S" + ">:<" + key;
    }

    /**
     * Built from the string's hashCode, so ids with equal hash codes get the same key, and a
     * negative hash gives a key such as "CHA-5".
     */
    public static String chapterKey(String chapterId) {
        return "CHA" + chapterId.hashCode();
    }

    /**
     * Schedule 42 yields "P>:<42"; the "P" prefix is what makes parseIdExtra turn the rest back
     * into a Long.
     */
    public static String scheduleKey(long scheduleId) {
        return "P" + ">:<" + scheduleId;
    }

    public static String resendScheduleAction(long scheduleId) {
        return "tk.beldavio.icalimportexport.Broadcaster.Resend." + "P" + ">:<" + scheduleId;
    }

    /**
     * Matches every schedule-family action, so a receiver gets the signals of all schedules and
     * must narrow them by the ID extra, for example with a SignalFilter.
     */
    public static IntentFilter scheduleIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        for (SIGNAL signal : SIGNAL.values()) {
            intentFilter.addAction(signal.getSignalSchedule());
        }

        return intentFilter;
    }

    /**
     * The sync counterpart; it contains none of the schedule actions.
     */
    public static IntentFilter syncIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        for (SIGNAL signal : SIGNAL.values()) {
            intentFilter.addAction(signal.getSignalSync());
        }

        return intentFilter;
    }

    private String broadcastId;
    private WidgetInfo widgetInfo;

    /**
     * Replays the exact last intent, including its extras and chapter key, and does nothing before
     * the first send.
     */
    private synchronized void resendBroadcast() {
        Intent intent = lastIntent;
        if (resendReceiver != null && intent != null) {
            context.sendBroadcast(intent);
        }
    }

    @Override
    public synchronized void close() {
        if (resendReceiver != null) {
            context.unregisterReceiver(resendReceiver);
        }
    }

    /**
     * Chooses the sync or the schedule action of a signal; the factories pass
     * SIGNAL::getSignalSync or SIGNAL::getSignalSchedule.
     */
    private interface ActionResolver {
        String resolveAction(SIGNAL signal);
    }

    /**
     * Current chapter key, or null outside a chapter; while set, it is attached to every signal.
     */
    private String chapterId;
    private Context context;
    private ActionResolver actionResolver;
    /**
     * Most recent intent sent, kept for resendBroadcast.
     */
    private Intent lastIntent;

    /**
     * Private, so only the factories construct an instance, and each pairs the key and resolver of
     * the same family.
     */
    private Broadcaster(Context context, String broadcastKey, ActionResolver actionResolver, WidgetInfo widgetInfo) {
        this.broadcastId = broadcastKey;
        this.context = context;
        this.actionResolver = actionResolver;
        resendReceiver = new ResendReceiver();
        this.widgetInfo = widgetInfo;
        if (widgetInfo != null) {
            appWidgetManager = AppWidgetManager.getInstance(context);
        }

        // The receiver is registered before any signal is sent, so a resend request can arrive at
        // any time; the action string matches the one the static resend helpers build.
        context.registerReceiver(resendReceiver, new IntentFilter("tk.beldavio.icalimportexport.Broadcaster.Resend." + broadcastKey));

    }

    public void sendMessage(String message) {
        sendProgressMessage(message, null);
    }

    public void sendFailed() {
        sendSignal(SIGNAL.FAILED);
    }

    public void sendFailedBackoff() {
        sendSignal(SIGNAL.FAILED_BACKOFF);
    }

    /**
     * Sends first and clears afterwards, so this closing signal still carries the chapter key and
     * later signals do not.
     */
    public void sendChapterFailed() {
        sendSignal(SIGNAL.CHAPTER_FAILED);
        chapterId = null;
    }

    public void sendFailedNonExistent() {
        sendSignal(SIGNAL.FAILED_NON_EXISTANT);
    }

    public void sendFailedWrongNetwork() {
        sendSignal(SIGNAL.FAILED_WRONG_NETWORK);
    }

    /**
     * Same order as sendChapterFailed: the finishing signal keeps the chapter key, and the key is
     * dropped only afterwards.
     */
    public void sendChapterFinished() {
        sendSignal(SIGNAL.CHAPTER_FINISHED);
        chapterId = null;
    }

    public void sendStarted() {
        sendSignal(SIGNAL.STARTED);
    }

    /**
     * Reverses the key format: "P>:<42" gives ("P", 42L) and "S>:<me" gives ("S", "me"). Returns
     * null when the intent or its ID is missing, or when the ID does not split into exactly two
     * parts, as with a name containing ">:<".
     */
    public static Pair<String, Object> parseIdExtra(Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getStringExtra("ID"))) {
            return null;
        }
        String[] split = intent.getStringExtra("ID").split(">:<");

        if (split.length != 2) {
            return null;
        }

        if (TextUtils.equals(split[0], "P")) {
            return new Pair<String, Object>(split[0], Long.parseLong(split[1]));
        }
        return new Pair<String, Object>(split[0], split[1]);
    }

    /**
     * Stores the hashed key before sending, so CHAPTER_STARTED already carries it.
     */
    public void startChapter(String chapterId) {
        this.chapterId = chapterKey(chapterId);
        sendSignal(SIGNAL.CHAPTER_STARTED);
    }

    public static Broadcaster forSchedule(Context context, long scheduleId) {
        return new Broadcaster(context, scheduleKey(scheduleId), SIGNAL::getSignalSchedule,
                WidgetInfo.loadByScheduleId(PreferenceStore.getInstance(context), scheduleId));
    }

    public static Broadcaster forSync(Context context, String accountName) {
        return new Broadcaster(context, syncKey(accountName), SIGNAL::getSignalSync,
                WidgetInfo.loadByAccountName(PreferenceStore.getInstance(context), accountName));
    }

    public static Broadcaster forAccount(Context context, Account account) {
        return forSync(context, account.name);
    }

    /**
     * The job travels as a Serializable under JOB_RESULT, and SignalReader.getJob reads it back.
     */
    public void sendFinished(Job job) {
        Bundle extras = new Bundle();
        extras.putSerializable("JOB_RESULT", job);

        sendSignalWithExtras(SIGNAL.FINISHED, extras);
    }

    public void sendProgressResource(int progressMessage) {
        sendProgressResourceWithSuccess(progressMessage, null);
    }

    public void sendProgressResourceWithSuccess(int progressMessage, Success progress) {
        sendProgressMessage(context.getString(progressMessage), progress);
    }

    /**
     * Null arguments are left out of the bundle, so the matching SignalReader getters return null
     * for them.
     */
    public void sendProgressMessage(String progressMessage, Success progress) {
        Bundle extras = new Bundle();
        if (progressMessage != null) {
            extras.putString("PROGRESS_MESSAGE", progressMessage);
        }
        if (progress != null) {
            extras.putSerializable("PROGRESS", progress);
        }

        sendSignalWithExtras(SIGNAL.PROGRESS, extras);
    }

    private void sendSignal(SIGNAL signal) {
        sendSignalWithExtras(signal, null);
    }

    private void sendSignalWithExtras(SIGNAL signal, Bundle extras) {
        // setPackage keeps delivery inside this app.
        Intent intent = new Intent(actionResolver.resolveAction(signal));
        intent.setPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (this.chapterId != null) {
            intent.putExtra("CHAPTER_ID", this.chapterId);
        }

        // Added after the caller's extras and the chapter key, so this ID overwrites any "ID"
        // entry that came in through extras.
        intent.putExtra("ID", broadcastId);
        // Stored so that resendBroadcast can replay it.
        lastIntent = intent;
        context.sendBroadcast(intent);
        if (widgetInfo != null) {
            // The widget receives the same intent directly rather than through a receiver.
            StartWidget.updateFromBroadcast(context, intent, widgetInfo, appWidgetManager);
        }
    }

    /**
     * Any intent matching the resend filter triggers a replay; the content of the incoming intent
     * is ignored.
     */
    private class ResendReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            resendBroadcast();
        }
    }
}
