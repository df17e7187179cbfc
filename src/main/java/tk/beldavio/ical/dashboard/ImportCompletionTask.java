/*
 * Import task variant that routes completion back to InsertFragment.finishTask, from both the
 * confirm step and the result shortcut. On a successful result with one-click auto close enabled
 * and an empty import queue, it finishes at once instead of using the base result handling.
 */
package tk.beldavio.ical.dashboard;

import android.support.v4.app.Fragment;

import java.io.Serializable;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.tasks.ImportCalendarTask;

class ImportCompletionTask extends ImportCalendarTask {
    private final InsertFragment insertFragment;

    public ImportCompletionTask(InsertFragment insertFragment,
            Fragment context,
            LoadingPanelView loadingPanelView) {
        super(context, loadingPanelView);
        this.insertFragment = insertFragment;
    }

    @Override
    protected void onConfirm(NavigationActivity activity, boolean isSuccess) {
        insertFragment.finishTask(isSuccess, activity);
    }

    @Override
    protected void onResult(Serializable serializable,
            Serializable[] parameters) {
        boolean isSuccess = getFlag(parameters);

        // Example: success with auto close on and a queue size of 0 skips the base result
        // handling. A queue size of 1, or a failure, falls back to it.
        if (isSuccess && insertFragment.preferences.isOneClickAutoClose()
                && ImportQueue.getInstance()
                .size() <= 0) {
            insertFragment.finishTask(isSuccess, (NavigationActivity) getActivity());
        } else {
            super.onResult(serializable, parameters);
        }
    }
}
