/*
 * On any click, opens the support dialog through DialogFactory.showSupportDialog and hands over
 * the stored positive and negative listeners for that dialog's buttons. The clicked dialog and
 * button index are not used, so every button leads to the same support dialog.
 */
package tk.beldavio.ical.tools;

import android.content.Context;
import android.content.DialogInterface;

class PairedDialogClickListener implements DialogInterface.OnClickListener {
    final Context context;
    final DialogInterface.OnClickListener positiveListener;
    final DialogInterface.OnClickListener negativeListener;

    PairedDialogClickListener(final Context context, final DialogInterface.OnClickListener positiveListener,
                                     final DialogInterface.OnClickListener negativeListener) {
        this.context = context;
        this.positiveListener = positiveListener;
        this.negativeListener = negativeListener;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        DialogFactory.showSupportDialog(context, positiveListener, negativeListener);
    }
}
