/*
 * Reports a click on the dialog button it is attached to as onDismissed on the callback, ignoring
 * which button and dialog fired.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

import tk.beldavio.ical.tools.DialogFactory.ScheduleDialogCallback;

class DialogClickListener implements DialogInterface.OnClickListener {

    final ScheduleDialogCallback callback;

    DialogClickListener(
            ScheduleDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.callback.onDismissed();
    }

}
