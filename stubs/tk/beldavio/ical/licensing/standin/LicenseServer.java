package tk.beldavio.ical.licensing.standin;

import tk.beldavio.ical.licensing.ServerLicense;

/**
 * STAND-IN for the licence server, which can't be had here. It always refuses: no client id is
 * granted a licence.
 */
public final class LicenseServer {

    private LicenseServer() {
    }

    /**
     * @return the granted licence, or null when the server refuses.
     */
    public static ServerLicense requestLicense(String clientId) {
        return null;
    }
}
