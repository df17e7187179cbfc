/*
 * Receives the secret typed into a dialog and hands it to a CipherPasswordTask, which enables
 * encryption with it in the background.
 */
package tk.beldavio.ical.tools.crypto;

import android.app.Activity;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.tools.DialogFactory;

/**
 * Holds the activity, loading panel and callback that CipherPasswordTask reads back through its
 * listener field.
 */
class CipherPasswordListener implements DialogFactory.SecretCallback {
	final EncryptionManager encryptionManager;
	final Activity activity;
	final LoadingPanelView loadingPanelView;
	final EncryptionManager.Callback callback;

	CipherPasswordListener(EncryptionManager encryptionManager, Activity activity, LoadingPanelView loadingPanelView, EncryptionManager.Callback callback) {
		this.encryptionManager = encryptionManager;
		this.activity = activity;
		this.loadingPanelView = loadingPanelView;
		this.callback = callback;
	}

	@Override
	public void onSecretEntered(String secret) {
		// A fresh task is built for each entered secret, so repeated entries start separate tasks.
		new CipherPasswordTask(this, activity, loadingPanelView).startTask(secret);
	}
}
