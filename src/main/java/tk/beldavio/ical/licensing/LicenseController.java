package tk.beldavio.ical.licensing;

import android.content.Context;

import tk.beldavio.ical.Constants;
import tk.beldavio.ical.exceptions.LicenseException;
import tk.beldavio.ical.licensing.impls.AbstractServerLicenseImpl;
import tk.beldavio.icalimportexport.R;

/**
 * One per process: holds the strategy of Constants.licenseClass and answers licence questions.
 */
public class LicenseController {

    public enum LICENSE {
        PREMIUM, PREMIUM_LICENSE_ERROR, PREMIUM_UNLICENSED, FREE, FREE_TRIAL, FREE_LICENSE_ERROR
    }

    private static LicenseController instance;

    private final LicenseStrategy strategy;
    private boolean checked;

    private LicenseController(LicenseStrategy strategy) {
        this.strategy = strategy;
    }

    public static synchronized LicenseController getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new LicenseController(Constants.licenseClass.getConstructor(Context.class)
                    .newInstance(context.getApplicationContext()));
            } catch (Exception e) {
                throw new IllegalStateException("Licence strategy could not be created.", e);
            }
        }
        return instance;
    }

    /**
     * Drops the instance, so the next getInstance starts a fresh check.
     */
    public static synchronized void reset() {
        instance = null;
    }

    public LicenseStrategy getStrategy() {
        return strategy;
    }

    public boolean isPremium() {
        return strategy.getLicense() == LICENSE.PREMIUM;
    }

    public boolean needsLicenseCheck() {
        return !checked;
    }

    /**
     * Asks the licence server (a server strategy only) and returns the licence state. Blocks, so it
     * runs off the UI thread.
     */
    public LICENSE checkLicenseBlocking() {
        if (strategy instanceof AbstractServerLicenseImpl) {
            ((AbstractServerLicenseImpl) strategy).refreshLicense();
        }
        checked = true;
        return strategy.getLicense();
    }

    /**
     * Premium and a running trial may use the licensed features.
     *
     * @throws LicenseException otherwise, with the text shown to the user.
     */
    public void verifyLicense(Context context) throws LicenseException {
        LICENSE license = strategy.getLicense();
        if (license != LICENSE.PREMIUM && license != LICENSE.FREE_TRIAL) {
            throw new LicenseException(context.getString(R.string.license_required));
        }
    }
}
