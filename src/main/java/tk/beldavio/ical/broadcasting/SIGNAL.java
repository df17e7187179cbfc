/*
 * Lists the states a sync or schedule run can report, each mapped to one sync action, one schedule
 * action, a running flag and a display string. Broadcaster picks one of the two actions when it
 * sends, and receivers map an action back with fromAction. SignalReader.getSignalFromExtra indexes
 * values() by an int, so the order of the constants is part of that encoding, and reordering them
 * changes what stored numbers mean.
 */
package tk.beldavio.ical.broadcasting;

import android.text.TextUtils;

import tk.beldavio.icalimportexport.R;

public enum SIGNAL {
    /**
     * isRunning is true for STARTED, PROGRESS and the three chapter signals, and false for
     * FINISHED and the failure signals.
     */
    STARTED(
            "tk.beldavio.icalimportexport.SYNC_STARTED",
            "tk.beldavio.icalimportexport.SCHEDULE_STARTED",
            true, R.string.signal_started),
    PROGRESS(
            "tk.beldavio.icalimportexport.SYNC_PROGRESS",
            "tk.beldavio.icalimportexport.SCHEDULE_PROGRESS",
            true, R.string.signal_progress),
    FINISHED(
            "tk.beldavio.icalimportexport.SYNC_FINISHED",
            "tk.beldavio.icalimportexport.SCHEDULE_FINISHED",
            false, R.string.signal_finished),
    FAILED(
            "tk.beldavio.icalimportexport.SYNC_FAILED",
            "tk.beldavio.icalimportexport.SCHEDULE_FAILED",
            false, R.string.signal_failed),
    FAILED_NON_EXISTANT(
            "tk.beldavio.icalimportexport.SYNC_FAILED_NON_EXISTANT",
            "tk.beldavio.icalimportexport.SCHEDULE_FAILED_NON_EXISTANT",
            false, R.string.signal_failed),
    FAILED_BACKOFF(
            "tk.beldavio.icalimportexport.SYNC_FAILED_BACKOFF",
            "tk.beldavio.icalimportexport.SCHEDULE_FAILED_BACKOFF",
            false, R.string.signal_failed_backoff),
    FAILED_WRONG_NETWORK(
            "tk.beldavio.icalimportexport.SYNC_WRONG_NETWORK",
            "tk.beldavio.icalimportexport.SCHEDULE_WRONG_NETWORK",
            false, R.string.signal_wrong_network),
    CHAPTER_STARTED(
            "tk.beldavio.icalimportexport.SYNC_CHAPTER_STARTED",
            "tk.beldavio.icalimportexport.SCHEDULE_CHAPTER_STARTED",
            true, R.string.signal_progress),
    CHAPTER_FINISHED(
            "tk.beldavio.icalimportexport.SYNC_CHAPTER_FINISHED",
            "tk.beldavio.icalimportexport.SCHEDULE_CHAPTER_FINISHED",
            true, R.string.signal_progress),
    CHAPTER_FAILED(
            "tk.beldavio.icalimportexport.SYNC_CHAPTER_FAILED",
            "tk.beldavio.icalimportexport.SCHEDULE_CHAPTER_FAILED",
            true, R.string.signal_progress);


    private String signalSchedule;
    private String signalSync;
    private boolean isRunning;
    private int textRes;

    /**
     * Takes the sync action first even though the schedule field is declared first; swapping the
     * arguments in a constant would swap its families.
     */
    SIGNAL(String signalSync, String signalSchedule, boolean isRunning, int textRes) {
        this.signalSchedule = signalSchedule;
        this.signalSync = signalSync;
        this.isRunning = isRunning;
        this.textRes = textRes;
    }

    /**
     * Searches both families in turn and returns null for an unknown action; since no constant has
     * a null action, a null action also gives null.
     */
    public static SIGNAL fromAction(String action) {
        for (SIGNAL signal : values()) {
            if (TextUtils.equals(signal.getSignalSchedule(), action)
                    || TextUtils.equals(signal.getSignalSync(), action)) {
                return signal;
            }
        }
        return null;
    }

    public String getSignalSync() {
        return signalSync;
    }

    public int getTextRes() {
        return textRes;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public String getSignalSchedule() {
        return signalSchedule;
    }
}
