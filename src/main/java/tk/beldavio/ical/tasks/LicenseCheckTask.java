/*
 * Abstract task that finds the app's license state and pairs it with the stored server license, if
 * there is one. dismissDialog reports the current license through onSuccess at once when no check
 * is needed; otherwise it executes the task so doInBackground runs the blocking check. getLicense
 * yields null unless the strategy is an AbstractServerLicenseImpl.
 */
package tk.beldavio.ical.tasks;

import android.util.Pair;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.licensing.ServerLicense;
import tk.beldavio.ical.licensing.impls.AbstractServerLicenseImpl;

public abstract class LicenseCheckTask extends BaseProgressTask<Void, Pair<LicenseController.LICENSE, ServerLicense>> {

    /**
     * Field initializers run after the super constructor returns, so getActivity here sees what
     * BaseProgressTask's constructor set up.
     */
    private LicenseController licenseController = LicenseController.getInstance(getActivity());

    public LicenseCheckTask(BaseCalendarFragment context, LoadingPanelView progressView) {
        super(context, progressView);
    }

    private ServerLicense getLicense() {
        return ((licenseController.getStrategy() instanceof AbstractServerLicenseImpl) ? ((AbstractServerLicenseImpl)
                licenseController.getStrategy()).fetchStoredLicense() : null);

    }

    public void dismissDialog() {
        if (!licenseController.needsLicenseCheck()) {
            onSuccess(new Pair<LicenseController.LICENSE, ServerLicense>(licenseController.getStrategy().getLicense(), getLicense()));
        } else {
            execute();
        }
    }

    @Override
    protected Pair<LicenseController.LICENSE, ServerLicense> doInBackground(Void v) {
        return new Pair<>(licenseController.checkLicenseBlocking(), getLicense());
    }
}
