/*
 * ExportTask driven by an owning TransferTask. Its shouldCancel returns the owner's decision. Its
 * empty showExportTitle keeps runTask from reporting an export title to a listener that is passed
 * in.
 */
package tk.beldavio.ical.tasks;

import android.content.Context;
import android.support.v4.app.Fragment;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessMessageListener;

class ExportTaskWithOwnerVariant extends ExportTask {
    final TransferTask owner;

    ExportTaskWithOwnerVariant(TransferTask owner, Fragment fragment, LoadingPanelView loadingPanelView) {
        super(fragment, loadingPanelView);
        this.owner = owner;
    }

    @Override
    public boolean shouldCancel() {
        return owner.shouldCancel();
    }

    @Override
    protected<E extends CountingProcessListener & ProcessMessageListener> void showExportTitle(AndroidCalendar calendar, Context context, E listener) {

    }
}
