/*
 * Runs the export step of an archive for ArchiveTask. Once the exported calendar is ready, it
 * hands that calendar, its own status listener and the task's archive time to archiveEvents. It
 * takes its cancel state from the outer task.
 */
package tk.beldavio.ical.tasks;

import android.content.Context;
import android.support.v4.app.Fragment;

import net.fortuna.ical4j.model.Calendar;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessMessageListener;

class ArchiveProcessor extends ExportTask {
    final ArchiveTask outer;

    /**
     * Receives the same fragment and progress view as the outer task, so export progress appears
     * on the panel the user is already watching.
     */
    ArchiveProcessor(ArchiveTask archiveTask, Fragment fragment, LoadingPanelView loadingPanelView) {
        super(fragment, loadingPanelView);
        this.outer = archiveTask;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCalendarReady(Calendar calendar) {
        // archiveId must already be set by ArchiveTask.runTask before the export reaches this
        // callback.
        outer.archiveEvents(calendar, this.completeSilently(), outer.archiveId);
    }

    /**
     * Empty body, so this processor reports no export title of its own; ArchiveTask.runTask
     * reports the archive title instead when it is given a listener.
     */
    @Override
    protected <E extends CountingProcessListener & ProcessMessageListener> void showExportTitle(AndroidCalendar source, Context context, E listener) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldCancel() {
        // Confirming cancel on the outer task's progress view therefore also stops this export.
        return outer.shouldCancel();
    }

}
