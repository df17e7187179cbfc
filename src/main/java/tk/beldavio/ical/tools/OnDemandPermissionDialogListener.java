/*
 * Dialog button listener that logs the vendor (xiaomi when the flag is true, huawei otherwise) and
 * switches off the vendor-specific dialog preference without opening any screen.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

import tk.beldavio.ical.model.Preferences;

class OnDemandPermissionDialogListener implements DialogInterface.OnClickListener
{
    final boolean xiaomi;
    final Preferences settings;

    OnDemandPermissionDialogListener(boolean xiaomi, Preferences settings)
    {
        this.xiaomi = xiaomi;
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        DialogFactory.LOG.info("Disabling {} ondemand permission dialog…", xiaomi ? "xiaomi" : "huawei");
        settings.setShowVendorSpecificDialog(false);
    }
}
