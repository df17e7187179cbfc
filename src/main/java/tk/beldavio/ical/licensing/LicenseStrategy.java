package tk.beldavio.ical.licensing;

/**
 * Decides the licence state of this installation.
 */
public interface LicenseStrategy {

    LicenseController.LICENSE getLicense();
}
