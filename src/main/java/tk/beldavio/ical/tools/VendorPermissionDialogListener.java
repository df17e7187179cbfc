/*
 * Only logs that the vendor permission dialog was cancelled, naming one of two vendors chosen by
 * the boolean flag. The click itself changes nothing.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

class VendorPermissionDialogListener implements DialogInterface.OnClickListener {
    final boolean isXiaomi;

    VendorPermissionDialogListener(boolean isXiaomi) {
        this.isXiaomi = isXiaomi;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        DialogFactory.LOG.info("Cancelling {} permission dialog…", isXiaomi ? "xiaomi" : "huawei");
    }
}
