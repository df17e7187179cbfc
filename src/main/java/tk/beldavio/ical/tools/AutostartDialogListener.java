/*
 * Handles the confirm button of a vendor autostart dialog. It logs which vendor screen is opening,
 * can switch off future display of the vendor-specific dialog in the preferences, and then starts
 * the given intent. If the launch throws, it shows an error dialog instead.
 */
package tk.beldavio.ical.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import tk.beldavio.ical.model.Preferences;

class AutostartDialogListener implements DialogInterface.OnClickListener
{

    final boolean xiaomi;
    final boolean disableAutostart;
    final Preferences settings;
    final Activity activity;
    final Intent intent;

    AutostartDialogListener(boolean xiaomi, boolean disableAutostart, Preferences settings, Activity activity, Intent intent)
    {
        this.xiaomi = xiaomi;
        this.disableAutostart = disableAutostart;
        this.settings = settings;
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        DialogFactory.LOG.info("Opening {} premission screen…", xiaomi ? "xiaomi" : "huawei");

        // The preference is written before the launch, so it stays off even when starting the
        // intent fails below.
        if(disableAutostart)
            settings.setShowVendorSpecificDialog(false);

        try
        {
            activity.startActivity(intent);
        }
        catch (Exception e)
        {
            DialogFactory.LOG.error("Failed to open {} autostart dialog…", xiaomi ? "xiaomi" : "huawei", e);

            DialogFactory.showErrorDialog(activity, e);
        }
    }
}
