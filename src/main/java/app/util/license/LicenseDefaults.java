package app.util.license;

import tk.beldavio.ical.licensing.LicenseStrategy;
import tk.beldavio.ical.licensing.impls.ServerLicenseImpl;

/**
 * The licence strategy this build uses.
 */
public class LicenseDefaults {

    public static Class<? extends LicenseStrategy> strategyClass = ServerLicenseImpl.class;
}
