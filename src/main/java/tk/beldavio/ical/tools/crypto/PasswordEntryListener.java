/*
 * Handles the password typed to turn encryption off: a correct one starts a MasterPasswordTask,
 * and a wrong one shows an error dialog.
 */
package tk.beldavio.ical.tools.crypto;

import android.app.Activity;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.R;

class PasswordEntryListener implements DialogFactory.InputCallback {
	final EncryptionManager encryptionManager;
	final Activity activity;
	final LoadingPanelView loadingPanelView;
	final EncryptionManager.Callback callback;

	PasswordEntryListener(EncryptionManager encryptionManager, Activity activity, LoadingPanelView loadingPanelView, EncryptionManager.Callback callback) {
		this.encryptionManager = encryptionManager;
		this.activity = activity;
		this.loadingPanelView = loadingPanelView;
		this.callback = callback;
	}

	@Override
	public void onInput(String password) {
		// The check runs on the calling thread before any task starts, so a wrong password never
		// reaches the background work.
		if(encryptionManager.checkPassword(password)) {
			// execute takes no arguments because the task's parameter type is Void.
			new MasterPasswordTask(this, activity, loadingPanelView).execute();
		}
		else
		{
			// The error is only reported; no retry is offered and the callback is not called.
			DialogFactory.showErrorDialog(activity, activity.getString(R.string.error_encryption));
		}
	}

	@Override
	public void onCancel() {
		// nothing to do.
	}

}
