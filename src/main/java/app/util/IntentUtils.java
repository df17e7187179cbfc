package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.res.Strings;

public class IntentUtils {

    /**
     * With preferChrome, the Chrome package is tried first. Any failure falls back to any viewer
     * app, and a failure there shows an error toast.
     */
    public static void openUrlPreferChrome(Context context, String url, boolean preferChrome) {
        if (preferChrome) {
            // Try opening in Chrome, if present
            Intent token = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            token.setPackage("com.android.chrome");// Chrome DEFAULT package name
            try {
                context.startActivity(token);
                // Returning here keeps the URL from being opened a second time by the generic
                // viewer.
                return;
            } catch (Exception e) {
                // ignore, just try to open it with any viewer app
            }
        }
        try {
            // Try opening it with any viewer App
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(context, context.getString(Strings.intent_utils_error), Toast.LENGTH_LONG).show();
        }
    }

    public static void openUrl(Context context, String url) {
        openUrlPreferChrome(context, url, false);
    }

    public static void openOwnAppSettings(Context context) {
        openAppSettings(context, context.getPackageName());
    }

    public static void openAppSettings(Context context, String packageName) {
        try {
            context.startActivity(createAppSettingsIntent(packageName));
        } catch (Exception e) {
            Toast.makeText(context, context.getString(Strings.intent_utils_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the details-settings intent with data of the form "package:" followed by packageName.
     */
    public static Intent createAppSettingsIntent(String packageName) {
        final Intent i = new Intent();
        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", packageName, null));
        return i;
    }

    /**
     * If the activity was launched from history, it is started again (reordered to front) and the current instance is finished.
     *
     * @param activity
     *            The current activity.
     * @param clazz
     *            The class of the current activity.
     * @return true if the activity has been relaunched.
     */
    public static boolean relaunchActivity(Activity activity, Class<? extends Activity> clazz) {
        // Acts only when launched from history. REORDER_TO_FRONT brings an existing instance of
        // clazz forward instead of stacking a new one, and then this instance finishes.
        if (((activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)) {
            Intent i = new Intent(activity, clazz);
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(i);
            activity.finish();
            return true; // activity has been relaunched
        }
        return false;
    }

}
