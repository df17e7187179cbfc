/*
 * Dialog click handler that takes the input adapter from position 0 of the export arguments and
 * passes it, with the activity, to the task's onExportAdapter hook, which does nothing in
 * ExportTask itself.
 */
package tk.beldavio.ical.tasks;

import android.content.DialogInterface;

import java.io.Serializable;

import tk.beldavio.ical.NavigationActivity;

class ExportConfirmListener implements DialogInterface.OnClickListener {
    final ExportTask task;
    final NavigationActivity activity;
    final Serializable[] args;

    ExportConfirmListener(ExportTask task, NavigationActivity activity, Serializable[] args) {
        this.task = task;
        this.activity = activity;
        this.args = args;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.onExportAdapter(activity, ExportTask.getAdapter(args));
    }
}
