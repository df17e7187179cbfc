/*
 * Dialog item handler that opens a delete-choice dialog, passing on the listener and title it was
 * built with.
 */
package tk.beldavio.ical.tools;

import android.content.Context;
import android.content.DialogInterface;

class ItemSelectionListener implements DialogInterface.OnClickListener {

    final Context context;
    final int index;
    final DialogInterface.OnClickListener listener;
    final String title;

    ItemSelectionListener(Context pContext, int pIndex, DialogInterface.OnClickListener pDeleteListener, String pTitle) {
        this.context = pContext;
        index = pIndex;
        listener = pDeleteListener;
        title = pTitle;
    }

    @Override
    public void onClick(DialogInterface pDialog, int which) {
        // The stored index is passed on plus one, so an index of 0 reaches the delete dialog as 1.
        DialogFactory.showDeleteChoiceDialog(this.context, index + 1, listener, title);
    }

}
