/*
 * Handles a tap on a progress view's cancel control by opening a yes/no confirmation dialog and
 * storing it in the task, so the task can dismiss it when it finishes or fails.
 */
package tk.beldavio.ical.tasks;

import android.view.View;

import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.R;

class CancelClickListener implements View.OnClickListener {

    final BaseProgressTask task;

    CancelClickListener(BaseProgressTask baseProgressTask) {
        this.task = baseProgressTask;
    }

    @Override
    public void onClick(View v) {
        // Temporarily disables the tapped view before the dialog is built.
        ClickDebouncer.disableTemporarily(v);
        // Only Yes has a listener; No passes null, so declining leaves the task running.
        task.cancelDialog = DialogFactory.createConfirmDialog(
                task.getContext(),
                R.string.dialog_cancel_processing_title,
                R.string.dialog_cancel_processing_message,
                R.string.yes,
                R.string.no,
                new CancelConfirmListener(CancelClickListener.this),
                null);
    }
}
