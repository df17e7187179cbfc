/*
 * Runs the license check and, on success, shows a dialog chosen by the license state, then reports
 * the state to the fragment. The three error states log the state and show the license error
 * dialog, and the two free states show the CalDAV overview dialog with the server license. Any
 * other state shows no dialog, and onLicenseChecked is called in every case.
 */
package tk.beldavio.ical.dashboard;

import android.util.Pair;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.licensing.ServerLicense;
import tk.beldavio.ical.purchase.PremiumClickListener;
import tk.beldavio.ical.tasks.LicenseCheckTask;
import tk.beldavio.ical.tools.DialogFactory;

class LicenseDialogTask extends LicenseCheckTask {
    final BaseCalendarFragment fragment;
    final NavigationActivity activity;

    /**
     * baseCalendarFragment is kept to be told the result, while fragment1 goes to
     * LicenseCheckTask; the two may be different fragments.
     */
    LicenseDialogTask(BaseCalendarFragment baseCalendarFragment, BaseCalendarFragment fragment1, LoadingPanelView loadingPanel, NavigationActivity navigationActivity) {
        super(fragment1, loadingPanel);
        fragment = baseCalendarFragment;
        activity = navigationActivity;
    }

    @Override
    protected void onSuccess(Pair<LicenseController.LICENSE, ServerLicense> serverLicensePair) {
        // The base handling runs before any dialog is shown.
        super.onSuccess(serverLicensePair);
        final LicenseController.LICENSE first = serverLicensePair.first;
        if (first == LicenseController.LICENSE.PREMIUM_LICENSE_ERROR
                || first == LicenseController.LICENSE.PREMIUM_UNLICENSED
                || first == LicenseController.LICENSE.FREE_LICENSE_ERROR) {
            BaseCalendarFragment.log.error("License error: {}", serverLicensePair.first);
            DialogFactory.showLicenseErrorDialog(activity, serverLicensePair.first, null);
        } else if (first == LicenseController.LICENSE.FREE_TRIAL || first == LicenseController.LICENSE.FREE) {
            // The second element of the pair, the server license, fills the overview, and a
            // PremiumClickListener handles its button.
            DialogFactory.showCalDavOverviewDialog(activity, serverLicensePair.second, new PremiumClickListener(activity));
        }
        // Reached after either branch and when no dialog was shown.
        fragment.onLicenseChecked(serverLicensePair.first);
    }
}
