/*
 * Turns a dialog cancel into a click with which 0 on the wrapped listener. Unlike
 * CancelDelegateListener, it allows a null listener, and then the cancel is simply ignored.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

class NullSafeCancelListener implements DialogInterface.OnCancelListener {
    final DialogInterface.OnClickListener listener;

    NullSafeCancelListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        if (listener != null) {
            listener.onClick(dialog, 0);
        }
    }
}
