package tk.beldavio.ical.licensing.impls;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

import tk.beldavio.ical.licensing.LicenseStrategy;
import tk.beldavio.ical.licensing.ServerLicense;
import tk.beldavio.ical.licensing.standin.LicenseServer;
import tk.beldavio.ical.model.PreferenceStore;

/**
 * A strategy whose licence comes from the licence server for this installation's client id. The
 * last answer is stored in the preferences.
 */
public abstract class AbstractServerLicenseImpl implements LicenseStrategy {

    protected final Context context;

    protected AbstractServerLicenseImpl(Context context) {
        this.context = context;
    }

    public ServerLicense fetchStoredLicense() {
        return ServerLicense.parse(PreferenceStore.getInstance(context).getLastServerLicense());
    }

    /**
     * Stores the server's answer; a refusal removes a stored licence.
     */
    public void refreshLicense() {
        ServerLicense license = LicenseServer.requestLicense(generateClientId(context));
        PreferenceStore.getInstance(context).setLastServerLicense(license == null ? null : license.toString());
    }

    /**
     * A stable id of this installation: a hash of the device's Android id and the package name.
     */
    public static String generateClientId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((androidId + ":" + context.getPackageName()).getBytes("UTF-8"));
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                id.append(String.format("%02x", digest[i]));
            }
            return id.toString();
        } catch (Exception e) {
            return String.valueOf(androidId);
        }
    }
}
