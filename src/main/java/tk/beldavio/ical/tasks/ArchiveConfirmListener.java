/*
 * Forwards a confirmation click from the archive result dialog to ArchiveTask.onArchive, passing
 * the activity plus the calendar and credentials unpacked from the task's argument array.
 */
package tk.beldavio.ical.tasks;

import android.content.DialogInterface;

import java.io.Serializable;

import tk.beldavio.ical.NavigationActivity;

class ArchiveConfirmListener implements DialogInterface.OnClickListener {
    final ArchiveTask outer;
    final NavigationActivity activity;
    final Serializable[] params;

    ArchiveConfirmListener(ArchiveTask archiveTask, NavigationActivity activity, Serializable[] params) {
        this.outer = archiveTask;
        this.activity = activity;
        this.params = params;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // outer.listener is read when the click happens, so it is whatever listener the task holds
        // at the moment the dialog is answered.
        outer.onArchive(this.activity, ArchiveTask.getArchiveCalendar(params),
                outer.listener, ArchiveTask.getCredentials(params)
        );
    }
}
