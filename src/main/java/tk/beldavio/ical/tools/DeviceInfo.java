/*
 * Builds a plain-text device report and probes for two vendor settings screens. buildDeviceInfo
 * appends SDK level, package, model, manufacturer, brand and device, one "key: value" per line,
 * then the version and time lines from buildVersionInfo, and ends with a blank line. Each vendor
 * check probes only when the lowercased manufacturer contains that vendor's name, and reports
 * whether a fixed component resolves to an activity.
 */
package tk.beldavio.ical.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Locale;

import app.util.ViewUtils;

public class DeviceInfo {

    public static StringBuilder buildDeviceInfo(Context context) {

        // "Model" gets no trailing break of its own; the next fragment starts with "\n", so
        // Manufacturer still lands on its own line.
        return new StringBuilder().append(
                "Android-SDK-Version: ").append(Build.VERSION.SDK_INT).append("\n").append(
                "Package: ").append(context.getPackageName()).append("\n").append(
                "Model: " + Build.MODEL).append(
                "\nManufacturer: ").append(Build.MANUFACTURER).append("\n")
                .append("Brand: " + Build.BRAND).append("\n").append(
                        "Device: " + Build.DEVICE).append("\n").append(
                                buildVersionInfo(context, new DateTimeProvider())).append("\n\n");

    }

    /**
     * App version name and code, then the time that the provider gives, one entry a line.
     */
    static String buildVersionInfo(Context context, DateTimeProvider time) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = "unknown";
        }
        return "App-Version: " + version + " (" + ViewUtils.getVersionCode(context) + ")\nTime: " + time.getTime();
    }

    public static boolean hasHuaweiProtectActivity(Context context) {
        boolean doesResolve = false;

        // Locale.ROOT keeps the lowercasing independent of the device language, so the substring
        // match behaves the same in every locale.
        if (Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains("huawei")) {

            try {
                Intent manualHuawei = new Intent();
                manualHuawei.setComponent(
                        new ComponentName("com.huawei.systemmanager",
                                "com.huawei.systemmanager.optimize.process.ProtectActivity")
                );
                // A null ActivityInfo means no installed activity matches this explicit component;
                // any exception is swallowed and leaves the result false.
                doesResolve = manualHuawei.resolveActivityInfo(context.getPackageManager(),
                        0
                ) != null;
            } catch (Exception ignored) {
            }
        }

        return doesResolve;
    }

    public static boolean hasXiaomiAutostartActivity(Context context) {
        boolean doesResolve = false;

        // Same probe as the Huawei check, against the MIUI autostart component.
        if (Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains("xiaomi")) {

            try {
                Intent manualXiaomi = new Intent();
                manualXiaomi.setComponent(
                        new ComponentName("com.miui.securitycenter",
                                "com.miui.permcenter.autostart.AutoStartManagementActivity")
                );
                doesResolve = manualXiaomi.resolveActivityInfo(context.getPackageManager(),
                        0
                ) != null;
            } catch (Exception ignored) {
            }
        }

        return doesResolve;
    }

}
