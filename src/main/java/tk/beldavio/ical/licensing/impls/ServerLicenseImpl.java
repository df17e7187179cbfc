package tk.beldavio.ical.licensing.impls;

import android.content.Context;

import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.licensing.ServerLicense;
import tk.beldavio.ical.licensing.standin.Store;

/**
 * The licence of the store app: PREMIUM once the store reports the premium upgrade as bought, a
 * trial while the licence server's licence is valid, FREE otherwise.
 */
public class ServerLicenseImpl extends AbstractServerLicenseImpl {

    public ServerLicenseImpl(Context context) {
        super(context);
    }

    @Override
    public LicenseController.LICENSE getLicense() {
        if (Store.isPremiumPurchased(context)) {
            return LicenseController.LICENSE.PREMIUM;
        }
        ServerLicense license = fetchStoredLicense();
        return license != null && license.isValid() ? LicenseController.LICENSE.FREE_TRIAL
            : LicenseController.LICENSE.FREE;
    }
}
