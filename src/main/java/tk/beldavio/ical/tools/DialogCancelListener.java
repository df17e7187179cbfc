/*
 * Forwards any cancel of the dialog to the schedule callback's onDismissed, ignoring which dialog
 * fired, so cancelling is reported the same as a dismissal.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

import tk.beldavio.ical.tools.DialogFactory.ScheduleDialogCallback;

class DialogCancelListener implements DialogInterface.OnCancelListener {

    final ScheduleDialogCallback callback;

    DialogCancelListener(
            ScheduleDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.callback.onDismissed();
    }

}
