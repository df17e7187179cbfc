/*
 * Dialog button handler that stores REJECT in the shared result holder, the counterpart to the two
 * persist listeners.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

import tk.beldavio.android.utils.UIUserInteraction;

class RejectChoiceListener implements DialogInterface.OnClickListener {

    final UIUserInteraction.ResultHolder resultHolder;

    RejectChoiceListener(UIUserInteraction.ResultHolder pOuterClass) {
        this.resultHolder = pOuterClass;
    }

    @Override
    public void onClick(DialogInterface pDialog, int pWhich) {
        this.resultHolder.setResult(UIUserInteraction.RESULT.REJECT);
    }
}
