/*
 * Write-check step that starts an archive run: ArchiveFragment.startArchive builds it and calls
 * startCheck. When CalendarWriteAction calls onWriteAllowed, it starts the fragment's process task
 * with parameters built from the stored day, calendar, adapter and export configuration. It is
 * distinct from tk.beldavio.ical.tasks.ArchiveTask, which is the process task's type.
 */
package tk.beldavio.ical.archive;

import android.support.v4.app.Fragment;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.tasks.CalendarWriteAction;

class ArchiveTask extends CalendarWriteAction {
    final ArchiveFragment owner;
    final long archiveTime;
    final AndroidCalendar calendar2;
    final CredentialInputAdapter adapter2;
    final ExportConfiguration exportConfig;

    ArchiveTask(ArchiveFragment fragmentOwner, CredentialInputAdapter adapter, AndroidCalendar calendar, Fragment fragment, LoadingPanelView loadingPanel, long time, AndroidCalendar targetCalendar, CredentialInputAdapter targetAdapter, ExportConfiguration configuration) {
        super(adapter, calendar, fragment, loadingPanel);
        this.owner = fragmentOwner;
        this.archiveTime = time;
        this.calendar2 = targetCalendar;
        this.adapter2 = targetAdapter;
        this.exportConfig = configuration;
    }

    @Override
    public void onWriteAllowed() {
        // The same adapter and time also build the back stack, so both match what was chosen at
        // start.
        this.owner.startProcessing(this.owner.createProcessTask(), tk.beldavio.ical.tasks.ArchiveTask.createParams(this.archiveTime, this.calendar2, this.adapter2, this.exportConfig), this.owner.createArchiveTask(this.adapter2, this.archiveTime));
    }
}
