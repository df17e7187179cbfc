/*
 * Export task built by CredentialJob. When an adapter is produced, it forwards that adapter and
 * the activity to the ExportFragment held by the job.
 */
package tk.beldavio.ical.dashboard;

import android.support.v4.app.Fragment;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.tasks.ExportTask;

class OwnerJobCredentialTask extends ExportTask {
    final CredentialJob owner;

    OwnerJobCredentialTask(
            CredentialJob owner,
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
        // Goes through the job to reach its fragment, so the ExportFragment the job was built for
        // receives onExportFinished.
        owner.owner.onExportFinished(startActivity, adapter);
    }
}
