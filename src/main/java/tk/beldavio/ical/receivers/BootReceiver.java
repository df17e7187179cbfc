/*
 * On each broadcast, asks BootTool to classify the boot and, unless the result is BOOT_CALLED,
 * sends a boot notice to JobService tagged with "BootReceiver" followed by the type.
 */
package tk.beldavio.ical.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.BootTool;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        BootTool.TYPE type = BootTool.determineBootType(context, true, false);

        if (type != BootTool.TYPE.BOOT_CALLED) {
            JobService.sendBoot(context, "BootReceiver" + type);
        }
    }
}
