/*
 * Re-enables encryption with an entered master password as a background progress task, and tells
 * the listener's callback on success.
 */
package tk.beldavio.ical.tools.crypto;

import android.app.Activity;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.exceptions.EncryptionWrongPasswordException;
import tk.beldavio.ical.tasks.BaseProgressTask;

class VerifyPasswordTask extends BaseProgressTask<String, Void>
{
	final VerifyPasswordListener listener;

	VerifyPasswordTask(VerifyPasswordListener listener, Activity activity, LoadingPanelView loadingPanelView) {
		super(activity, loadingPanelView);
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String masterPassword) throws NoSuchAlgorithmException, InvalidKeySpecException, EncryptionWrongPasswordException, java.io.UnsupportedEncodingException {
		// EncryptionWrongPasswordException and the other checked failures are declared instead of
		// caught, so a wrong password propagates out of doInBackground rather than being handled
		// in this class.
		EncryptionManager.instance.reenableEncryption(listener.activity, masterPassword);
		return null;
	}

	@Override
	protected void onSuccess(Void aVoid) {
		super.onSuccess(aVoid);
		// Notifies the callback after the base class handler has run, in the same order as the
		// other tasks in this package.
		listener.callback.onSuccess();
	}
}
