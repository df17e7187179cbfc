package tk.beldavio.ical.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import tk.beldavio.ical.model.PreferenceStore;

public class BootTool {

    public enum TYPE {
        BOOT_CALLED,
        BOOT_MISSED_UPDATE,
        BOOT_MISSED_SYSTEM_BOOT,
        BOOT_CHECKING_FAILED
    }

    /**
     * Runs both the system boot and the package update check.
     */
    public static TYPE getBootType(Context context) {
        return determineBootType(context, true, true);
    }

    /**
     * Determines whether a system boot or an app update happened since the app was last called.
     *
     * @param context the {@link Context}
     * @return the detected {@link TYPE}
     */
    public static TYPE determineBootType(Context context, boolean checkSystemBoot, boolean checkPackageUpdate) {

        try {
            // Any failure here, including reading the stored time, ends in BOOT_CHECKING_FAILED.
            long lastTimeAppWasCalled = PreferenceStore.getInstance(context).getLastBoot();

            // Determine if system was rebooted since the last call
            if (checkSystemBoot &&
                    (lastTimeAppWasCalled < System.currentTimeMillis() - SystemClock.elapsedRealtime())) {
                // Boot time is now minus time since boot; e.g. now 10,000,000 ms with 4,000,000 ms since boot
                // puts it at 6,000,000. A reboot outranks an update.
                return TYPE.BOOT_MISSED_SYSTEM_BOOT;
            }

            if (checkPackageUpdate) {
                // Determine if an update was performed
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0);

                    if (packageInfo == null) {
                        return TYPE.BOOT_CHECKING_FAILED;
                    }

                    // lastUpdateTime is wall-clock millis too, so it compares directly with the
                    // stored call time.
                    if (lastTimeAppWasCalled < packageInfo.lastUpdateTime) {
                        return TYPE.BOOT_MISSED_UPDATE;
                    }

                } catch (Exception e) {
                    return TYPE.BOOT_CHECKING_FAILED;
                }
            }
        } catch (Exception e) {
            return TYPE.BOOT_CHECKING_FAILED;
        }

        return TYPE.BOOT_CALLED;
    }
}
