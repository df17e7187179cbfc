/*
 * Process task for an archive run that hands its onArchive callback, with the activity, calendar,
 * progress listener and adapter, to ArchiveFragment.processArchive, which leads on to the email
 * step and the delete confirmations.
 */
package tk.beldavio.ical.archive;

import android.support.v4.app.Fragment;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;

class ProcessTask extends tk.beldavio.ical.tasks.ArchiveTask {
    final ArchiveFragment owner;

    ProcessTask(ArchiveFragment fragmentOwner, Fragment fragment, LoadingPanelView loadingPanel) {
        super(fragment, loadingPanel);
        this.owner = fragmentOwner;
    }

    @Override
    protected void onArchive(NavigationActivity activity, AndroidCalendar calendar, CountingProcessListener listener, CredentialInputAdapter adapter) {
        this.owner.processArchive(activity, calendar, listener, adapter);
    }
}
