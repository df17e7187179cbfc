/*
 * Deletes a whole Android calendar under the inter-process "DeleteCalendar" lock and shows a
 * dialog that matches the result code. doInBackground takes the lock first, then sets the progress
 * text and returns CalendarTools.deleteCalendar's integer; finally releases the lock.
 */
package tk.beldavio.ical.tasks;

import android.app.Activity;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.interprocessexclusion.LockAcquirer;
import tk.beldavio.ical.tools.interprocessexclusion.LockHolder;
import tk.beldavio.icalimportexport.R;

public class DeleteCalendarTask extends BaseProgressTask<AndroidCalendar, Integer> {

    public DeleteCalendarTask(Activity context, LoadingPanelView progressView) {
        super(context, progressView);
    }

    @Override
    protected Integer doInBackground(AndroidCalendar androidCalendar) throws ProcessingCancelledException {
        LockHolder lock = null;
        try {
            // If acquire throws, nothing is deleted and release is skipped because lock is still
            // null.
            lock = LockAcquirer.acquire("DeleteCalendar", getContext(), androidCalendar, this);
            setLoadingTextRes(R.string.task_calendar_delete_progress);
            return CalendarTools.deleteCalendar(getContext(), androidCalendar);
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
    }

    protected void onSuccess(Integer result) {
        super.onSuccess(result);

        // Results of 1 or more count as deleted, -1 shows the in-use message, and any other value,
        // such as 0, shows the generic failure.
        if (result >= 1) {
            DialogFactory.showInfoDialog(getContext().getString(R.string.task_calendar_delete_success), getContext());
        } else if (result == -1) {
            DialogFactory.showInfoDialog(getContext().getString(R.string
                    .task_calendar_delete_failed_inuse), getContext());
        } else {
            DialogFactory.showInfoDialog(getContext().getString(R.string.task_calendar_delete_failed), getContext());
        }
    }

}
