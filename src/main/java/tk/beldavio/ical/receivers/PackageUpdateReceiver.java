/*
 * On each broadcast, asks BootTool to classify the boot and, unless the result is BOOT_CALLED,
 * sends a boot notice to JobService tagged with "PackageUpdateReceiver-" followed by the type.
 */
package tk.beldavio.ical.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.BootTool;

public class PackageUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        BootTool.TYPE type = BootTool.determineBootType(context, false, true);

        if (type != BootTool.TYPE.BOOT_CALLED) {
            JobService.sendBoot(context, "PackageUpdateReceiver-" + type);
        }
    }
}
