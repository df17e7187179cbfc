/*
 * Dialog handler that starts FinishTransferFragment.saveTransfer whatever button index is
 * reported.
 */
package tk.beldavio.ical.schedule;

import android.content.DialogInterface;

class TransferConfirmListener implements DialogInterface.OnClickListener {


    final FinishTransferFragment activity;

    TransferConfirmListener(FinishTransferFragment activity) {
        this.activity = activity;
    }

    @Override public void onClick(final DialogInterface dialogInterface, final int i) {
        this.activity.saveTransfer();
    }
}
