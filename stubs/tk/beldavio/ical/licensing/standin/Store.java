package tk.beldavio.ical.licensing.standin;

import android.content.Context;

/**
 * STAND-IN for the app store and its billing, which can't be had here. It answers unpaid; only a
 * test's own call to setPremiumPurchased marks the premium upgrade as bought.
 */
public final class Store {

    private static boolean premiumPurchased;

    private Store() {
    }

    public static boolean isPremiumPurchased(Context context) {
        return premiumPurchased;
    }

    /**
     * For tests only.
     */
    public static void setPremiumPurchased(boolean purchased) {
        premiumPurchased = purchased;
    }
}
