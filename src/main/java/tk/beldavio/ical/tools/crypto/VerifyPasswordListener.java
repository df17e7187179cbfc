/*
 * Passes the secret typed into a dialog to a new VerifyPasswordTask, which re-enables encryption
 * with it; the task reads the activity and callback back from this listener.
 */
package tk.beldavio.ical.tools.crypto;

import android.app.Activity;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.tools.DialogFactory;

class VerifyPasswordListener implements DialogFactory.SecretCallback {
	final EncryptionManager encryptionManager;
	final Activity activity;
	final LoadingPanelView loadingPanelView;
	final EncryptionManager.Callback callback;

	VerifyPasswordListener(EncryptionManager encryptionManager, Activity activity, LoadingPanelView loadingPanelView, EncryptionManager.Callback callback) {
		this.encryptionManager = encryptionManager;
		this.activity = activity;
		this.loadingPanelView = loadingPanelView;
		this.callback = callback;
	}

	@Override
	public void onSecretEntered(String secret) {
		// Unlike PasswordEntryListener, nothing is checked here; a wrong password is left to the
		// task.
		new VerifyPasswordTask(this, activity, loadingPanelView).startTask(secret);
	}
}
