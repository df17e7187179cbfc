/*
 * Resolution task for the sync report screen. After each operation it first offers the result to
 * the owning SyncerReportActivity through handleOperation. If the host is a different activity, or
 * the activity returns false, it removes the handled status from the fragment's list and passes
 * the list to the adapter again. It reads the fragment's package-private statusObjects and adapter
 * fields directly, so those fields must stay reachable from this package.
 */
package tk.beldavio.ical.sync;

import android.accounts.Account;
import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Pair;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.StatusObject;

class ReportResolutionTask extends ResolutionTask {

    final SyncerReportFragment reportFragment;

    ReportResolutionTask(SyncerReportFragment reportFragment,
                         Fragment fragment, LoadingPanelView loadingView, Account account,
                         AndroidCalendar calendar, Schedule schedule) {
        super(fragment, loadingView, account, calendar, schedule);
        this.reportFragment = reportFragment;
    }


    @Override
    protected void notifyOperationDone(Pair<OPERATION, StatusObject<VEvent>> op) {
        boolean doneInOwnerActivity = false;

        Activity activity = getActivity();
        if (activity != null && activity instanceof SyncerReportActivity) {
            if (((SyncerReportActivity) activity).handleOperation(op)) {
                doneInOwnerActivity = true;
            }
        }

        if (!doneInOwnerActivity && reportFragment.statusObjects != null && reportFragment.adapter != null) {
            reportFragment.statusObjects.remove(op.second);
            reportFragment.adapter.setItems(reportFragment.statusObjects);
        }
    }
}
