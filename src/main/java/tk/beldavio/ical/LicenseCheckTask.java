/*
 * Continues startup once the license check reaches canRunWithLicense. A launch intent the activity
 * handles loads calendars and then dispatches that intent through StartRetryCallback. Otherwise, a
 * present credential adapter triggers a credential refresh and false is returned. Otherwise,
 * calendars load with no follow-up.
 */
package tk.beldavio.ical;

import android.content.Intent;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.tasks.StartupTask;

class LicenseCheckTask extends StartupTask {
	/**
	 * Holds outerActivity, which every call here uses; the activity argument goes only to the
	 * superclass.
	 */
	final StartActivity activity4;
	final Intent intent;

	LicenseCheckTask(StartActivity outerActivity, StartActivity activity,
			LoadingPanelView progressBar, Preferences settings,
			Intent intent) {
		super(activity, progressBar, settings);
		this.activity4 = outerActivity;
		this.intent = intent;
	}

	@Override
	protected boolean canRunWithLicense(
			LicenseController.LICENSE license, final CredentialInputAdapter credentialAdapter) {
		// Runs before any branch, so all three outcomes start from the same finished state.
		activity4.finishActivity();

		if (activity4.shouldHandleLaunch(intent)) {
			activity4.loadCalendars(activity4.getLoadingView(),
					false,
					new StartRetryCallback(this));

			return true;
		}

		if (credentialAdapter != null) {
			activity4.refreshCredentials(license, credentialAdapter);

			return false;
		}

		activity4.loadCalendars(activity4.getLoadingView(), false, null);
		return true;
	}
}
