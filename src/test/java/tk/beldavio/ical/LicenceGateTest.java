/*
 * Starts the app while the store answers unpaid and expects verifyLicense to throw a
 * LicenseException with the premium message. After the store reports the purchase and the
 * controller is reset, a fresh start passes the check and the activity reports itself licensed.
 */
package tk.beldavio.ical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tk.beldavio.ical.exceptions.LicenseException;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.licensing.standin.Store;

/**
 * The licence state checked at the start refuses licensed actions while the store answers
 * unpaid, and allows them once the store reports the purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {

    @Test
    public void licensedActionsAreRefusedUntilTheStoreReportsThePurchase() throws Exception {
        StartActivity activity = StartActivityTest.start(new Intent(Intent.ACTION_MAIN));
        try {
            LicenseController.getInstance(activity).verifyLicense(activity);
            // Reached only if verifyLicense returned normally, which the unpaid state must not
            // allow.
            throw new AssertionError("refused expected");
        } catch (LicenseException expected) {
            assertEquals("This needs the premium version.", expected.getMessage());
        }

        Store.setPremiumPurchased(true);
        LicenseController.reset();
        activity = StartActivityTest.start(new Intent(Intent.ACTION_MAIN));
        LicenseController.getInstance(activity).verifyLicense(activity);
        assertTrue(activity.isLicensed());
    }
}
