/*
 * Enables encryption with a master password as a background progress task, then reports success to
 * the callback held by the listener that started it.
 */
package tk.beldavio.ical.tools.crypto;

import android.app.Activity;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.exceptions.CipherUnsupportedException;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.tasks.BaseProgressTask;

class CipherPasswordTask extends BaseProgressTask<String, Void>
{
	final CipherPasswordListener listener;

	CipherPasswordTask(CipherPasswordListener listener, Activity activity, LoadingPanelView loadingPanelView) {
		super(activity, loadingPanelView);
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(final String masterPassword) throws CipherUnsupportedException, EncryptionMasterPasswordException
	{
		// The password arrives as the task parameter; checked failures from enableEncryption are
		// declared rather than caught here.
		EncryptionManager.instance.enableEncryption(listener.activity, masterPassword);
		return null;
	}

	@Override
	protected void onSuccess(Void aVoid) {
		super.onSuccess(aVoid);
		// Tells the caller that gave its callback to CipherPasswordListener that encryption is now
		// enabled, after the base class handler has run.
		listener.callback.onSuccess();
	}
}
