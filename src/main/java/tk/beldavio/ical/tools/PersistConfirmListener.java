/*
 * Dialog button handler that stores PERSIST in the shared result holder; it behaves like
 * PersistChoiceListener and differs only in parameter names.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

import tk.beldavio.android.utils.UIUserInteraction;

class PersistConfirmListener implements DialogInterface.OnClickListener {

    final UIUserInteraction.ResultHolder resultHolder;

    PersistConfirmListener(UIUserInteraction.ResultHolder pOuterClass) {
        this.resultHolder = pOuterClass;
    }

    @Override
    public void onClick(DialogInterface pDialog, int pWhich) {
        this.resultHolder.setResult(UIUserInteraction.RESULT.PERSIST);
    }
}
