/*
 * Dialog button handler that stores the PERSIST result in the shared result holder, whichever
 * button or item triggered the click.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

import tk.beldavio.android.utils.UIUserInteraction;

class PersistChoiceListener implements DialogInterface.OnClickListener {

    final UIUserInteraction.ResultHolder resultHolder;

    
    PersistChoiceListener(UIUserInteraction.ResultHolder pOuterClass) {
        this.resultHolder = pOuterClass;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.resultHolder.setResult(UIUserInteraction.RESULT.PERSIST);
    }
}
