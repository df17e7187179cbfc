/*
 * Dialog button handler that builds a send intent from the credential input and starts it. If
 * starting throws, it shows a long toast instead.
 */
package tk.beldavio.ical.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.icalimportexport.R;

public class EmailIntentClickListener implements DialogInterface.OnClickListener {

	private Activity activity;
	private CredentialInputAdapter credentials;

	public EmailIntentClickListener(Activity activity,
			CredentialInputAdapter credentials) {

		this.activity = activity;
		this.credentials = credentials;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// The login name becomes the recipient and the password text the subject. There is no
		// message, and the credential's email URI is the only stream URI.
		Intent shareIntent = ShareIntentFactory.buildShareIntent(
				credentials.getLoginName(), credentials.getPasswordText(), null,
				credentials.getEmailUri());

		try {
			activity.startActivity(shareIntent);
		} catch (Exception e) {
			Toast.makeText(activity, R.string.toast_no_email_intent, Toast.LENGTH_LONG).show();
		}
	}
}
