/*
 * Dialog button handler that opens this app's system settings page for the stored activity; it
 * does not finish the activity itself.
 */
package tk.beldavio.ical.tools;

import android.app.Activity;
import android.content.DialogInterface;

import app.util.IntentUtils;

class CloseActivityListener implements DialogInterface.OnClickListener {

    final Activity activity;

    CloseActivityListener(Activity pOuterClass) {
        this.activity = pOuterClass;
    }

    @Override
    public void onClick(DialogInterface pDialog, int which) {
        IntentUtils.openOwnAppSettings(this.activity);
    }

}
