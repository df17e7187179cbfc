/*
 * Disables encryption in the background after PasswordEntryListener has accepted the password,
 * then reports success to that listener's callback.
 */
package tk.beldavio.ical.tools.crypto;

import android.app.Activity;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.tasks.BaseProgressTask;

class MasterPasswordTask extends BaseProgressTask<Void, Void>
{
	final PasswordEntryListener listener;

	MasterPasswordTask(PasswordEntryListener listener, Activity activity, LoadingPanelView loadingPanelView) {
		super(activity, loadingPanelView);
		this.listener = listener;
	}

	@Override
	protected void onSuccess(Void aVoid) {
		super.onSuccess(aVoid);
		listener.callback.onSuccess();
	}

	@Override
	protected Void doInBackground(Void aVoid) throws EncryptionMasterPasswordException {
		// Takes no parameter, because the password was already checked before this task was
		// started.
		EncryptionManager.instance.disableEncryption(listener.activity);
		return null;
	}
}
