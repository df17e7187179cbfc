/*
 * ImportCalendarTask tied to an owning TransferTask. It forwards cancellation checks to the owner
 * and attaches the confirming activity to the owner. Its empty showDeferredTitle suppresses the
 * deferred title report that a passed listener would otherwise receive.
 */
package tk.beldavio.ical.tasks;

import android.content.Context;
import android.support.v4.app.Fragment;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessMessageListener;

class ExportTaskWithOwner extends ImportCalendarTask {
    final TransferTask owner;

    ExportTaskWithOwner(TransferTask owner, final Fragment fragment, final LoadingPanelView loadingPanelView) {
        super(fragment, loadingPanelView);
        this.owner = owner;
    }

    @Override
    protected void onConfirm(NavigationActivity activity, boolean pendingExport) {
        owner.attachActivity(activity);
    }

    @Override
    public boolean shouldCancel() {
        return owner.shouldCancel();
    }

    @Override
    protected<E extends CountingProcessListener & ProcessMessageListener> void showDeferredTitle(AndroidCalendar calendar, Context context, E listener) {
    }
}
