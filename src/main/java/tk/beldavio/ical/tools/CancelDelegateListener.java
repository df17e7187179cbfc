/*
 * Turns a dialog cancel into a click on the wrapped listener with which set to 0. The listener
 * must not be null, and it cannot tell a cancel from a click with 0.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

class CancelDelegateListener implements DialogInterface.OnCancelListener {
    final DialogInterface.OnClickListener listener;

    CancelDelegateListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        listener.onClick(dialog, 0);
    }
}
