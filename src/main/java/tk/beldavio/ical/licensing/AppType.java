package tk.beldavio.ical.licensing;

import android.content.Context;

import tk.beldavio.ical.Constants;

/**
 * The kind of build: GENERIC (sold outside the store, unlocked in LicenseActivity), FREE (store app
 * with a premium upgrade) or PREMIUM (the store's premium package).
 */
public class AppType {

    public enum TYPE {
        GENERIC, FREE, PREMIUM
    }

    /**
     * Constants.appType when the build sets it, else the premium package is PREMIUM and any other
     * FREE.
     */
    public static TYPE getType(Context context) {
        if (Constants.appType != null) {
            return Constants.appType;
        }
        return context.getPackageName().endsWith(".premium") ? TYPE.PREMIUM : TYPE.FREE;
    }
}
