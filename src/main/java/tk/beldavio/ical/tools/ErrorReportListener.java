/*
 * Dialog button handler that opens the support dialog, set up to report the stored exception under
 * the title Error.
 */
package tk.beldavio.ical.tools;

import android.app.Activity;
import android.content.DialogInterface;

class ErrorReportListener implements DialogInterface.OnClickListener {

    final Activity activity;
    final Exception error;

    ErrorReportListener(Activity pOuterClass, Exception pError) {
        this.activity = pOuterClass;
        this.error = pError;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(DialogInterface pDialog, int pWhich) {
        // A new support listener is built on each click and receives the stored exception, so its
        // message includes that error.
        DialogFactory.showSupportDialog(activity, new SupportEmailDialogListener(activity, "Error", this.error), null);
    }
}
