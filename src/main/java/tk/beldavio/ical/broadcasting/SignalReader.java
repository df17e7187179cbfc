/*
 * Reads back the parts of a signal intent that Broadcaster writes: the chapter key, the job
 * result, the progress message and progress, and the SIGNAL, taken either from the action or from
 * an int extra under a key a subclass supplies. Each getter returns null when its extra is absent.
 */
package tk.beldavio.ical.broadcasting;

import android.content.Intent;

import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.tools.Success;

public abstract class SignalReader {

    public String getChapterId(Intent intent) {
        return intent.getStringExtra("CHAPTER_ID");
    }

    public Job getJob(Intent intent) {
        if (intent.hasExtra("JOB_RESULT")) {
            return (Job) intent.getSerializableExtra("JOB_RESULT");
        } else {
            return null;
        }
    }

    public SIGNAL getSignal(Intent intent) {
        return getSignalFromExtra(intent, getExtraKey());
    }

    /**
     * Returning null here makes getSignal return null; ScheduleIdFilter and SyncKeyFilter override
     * it with their own keys.
     */
    protected String getExtraKey() {
        return null;
    }

    public Success getSuccess(Intent intent) {
        if (intent.hasExtra("PROGRESS")) {
            return (Success) intent.getSerializableExtra("PROGRESS");
        } else {
            return null;
        }
    }

    public String getProgressMessage(Intent intent) {
        if (intent.hasExtra("PROGRESS_MESSAGE")) {
            return intent.getStringExtra("PROGRESS_MESSAGE");
        } else {
            return null;
        }
    }

    public SIGNAL getSignalFromAction(Intent intent) {
        return SIGNAL.fromAction(intent.getAction());
    }

    public SIGNAL getSignalFromExtra(Intent intent, String key) {
        if (key != null) {
            // -1 marks a missing extra; any present value is used as an index into values(), so 1
            // gives PROGRESS.
            int value = intent.getIntExtra(key, -1);

            if (value > -1) {
                return SIGNAL.values()[value];
            }
        }

        return null;
    }
}
