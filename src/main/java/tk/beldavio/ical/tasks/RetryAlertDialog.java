/*
 * Cancel-button handler for ImportCalendarTask's result dialog. It first runs the inherited
 * support-email behaviour, then forwards the same click to the wrapped listener, which
 * ImportCalendarTask sets to its RetryClickListener.
 */
package tk.beldavio.ical.tasks;

import android.app.Activity;
import android.content.DialogInterface;

import tk.beldavio.ical.tools.SupportEmailDialogListener;

class RetryAlertDialog extends SupportEmailDialogListener {

    final ImportCalendarTask DIS;
    final DialogInterface.OnClickListener listener;

    RetryAlertDialog(ImportCalendarTask dis, Activity activity, String supportEmailTitle, DialogInterface.OnClickListener listener) {
        super(activity, supportEmailTitle);
        DIS = dis;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface widget, int which) {
        super.onClick(widget, which);
        listener.onClick(widget, which);
    }
}
