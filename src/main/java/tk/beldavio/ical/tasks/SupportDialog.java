/*
 * Dialog click handler that runs its base class's support email handling, then passes the same
 * click to a second listener. ExportTask chains its upload listener here, so a support click also
 * triggers the upload hook.
 */
package tk.beldavio.ical.tasks;

import android.app.Activity;
import android.content.DialogInterface;

import tk.beldavio.ical.tools.SupportEmailDialogListener;

class SupportDialog extends SupportEmailDialogListener {
    final ExportTask task;
    final DialogInterface.OnClickListener listener;

    SupportDialog(
            ExportTask task,
            Activity activity,
            String subject,
            DialogInterface.OnClickListener listener)
    {
        super(activity, subject);
        this.task = task;
        this.listener = listener;
    }

    @Override
    public void onClick (DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        this.listener.onClick(dialog, which);
    }
}
