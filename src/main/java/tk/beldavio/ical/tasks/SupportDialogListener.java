/*
 * Wraps another dialog listener so that a single click runs the support email handling and then
 * the wrapped action, which ArchiveTask uses for its confirm listener.
 */
package tk.beldavio.ical.tasks;

import android.app.Activity;
import android.content.DialogInterface;

import tk.beldavio.ical.tools.SupportEmailDialogListener;

class SupportDialogListener extends SupportEmailDialogListener {
    final ArchiveTask outer;
    final DialogInterface.OnClickListener listener;

    SupportDialogListener
            (
                    ArchiveTask archiveTask,
                    Activity context,
                    String supportMail,
                    DialogInterface.OnClickListener listener
            ) {
        super(context, supportMail);
        this.outer = archiveTask;
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The parent's handling runs first, then the wrapped listener gets the same dialog and
        // button.
        super.onClick(dialog, which);
        listener.onClick(dialog, which);
    }
}
