/*
 * Retry button handler that calls the import task's onConfirm hook with the activity and the
 * boolean flag at index 4 of the task's argument array; the flag is read at click time.
 */
package tk.beldavio.ical.tasks;

import android.content.DialogInterface;

import java.io.Serializable;

import tk.beldavio.ical.NavigationActivity;

class RetryClickListener implements DialogInterface.OnClickListener {
    final ImportCalendarTask DIS;
    final NavigationActivity activity;
    final Serializable[] arguments;

    RetryClickListener(ImportCalendarTask dis, NavigationActivity activity, Serializable[] arguments) {
        DIS = dis;
        this.activity = activity;
        this.arguments = arguments;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DIS.onConfirm(activity, ImportCalendarTask.getFlag(arguments));
    }
}
