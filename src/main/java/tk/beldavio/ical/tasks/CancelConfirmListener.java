/*
 * Marks the owning task as cancelled when the user confirms; shouldCancel and canContinue read
 * this flag, so processing stops at the next check.
 */
package tk.beldavio.ical.tasks;

import android.content.DialogInterface;

class CancelConfirmListener implements DialogInterface.OnClickListener {

    final CancelClickListener owner;

    CancelConfirmListener(CancelClickListener cancelClickListener) {
        this.owner = cancelClickListener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.task.cancelled = true;
    }
}
