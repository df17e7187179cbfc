package tk.beldavio.ical.dashboard;

import android.support.v4.app.Fragment;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.tasks.ExportTask;

/**
 * Forwards the export adapter and activity to the owning ExportFragment. owner gets the callback,
 * while fragment and panel go to ExportTask.
 */
class OwnerCredentialTask extends ExportTask {
    final ExportFragment owner;

    OwnerCredentialTask(
            ExportFragment owner,
            Fragment fragment,
            LoadingPanelView loadingPanel
    ) {
        super(fragment, loadingPanel);
        this.owner = owner;
    }

    @Override
    protected void onExportAdapter(
            NavigationActivity startActivity, CredentialInputAdapter adapter
    ) {
        owner.onExportFinished(startActivity, adapter);
    }
}
