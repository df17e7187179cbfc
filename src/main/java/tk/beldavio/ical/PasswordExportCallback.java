/*
 * Finishes the settings activity with the outcome of a settings export. On export it returns
 * RESULT_OK carrying the password under pwd and the bytes written to dataStream under data; on
 * cancel it returns RESULT_CANCELED with no data. The exported file argument is not used.
 */
package tk.beldavio.ical;

import android.app.Activity;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;

import tk.beldavio.ical.tools.settings.SettingsTransfer;

class PasswordExportCallback implements SettingsTransfer.TransferCallback {
	final SettingsActivity activity;
	final String password;
	/**
	 * Read only in onExported, so it must hold the complete export by the time that callback runs.
	 */
	final ByteArrayOutputStream dataStream;

	PasswordExportCallback(SettingsActivity activity, String password,
			ByteArrayOutputStream dataStream) {
		this.activity = activity;
		this.password = password;
		this.dataStream = dataStream;
	}

	@Override
	public void onExported(File file) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("pwd", password);
		resultIntent.putExtra("data", dataStream.toByteArray());
		activity.setResult(Activity.RESULT_OK, resultIntent);
		activity.finish();
	}

	@Override
	public void onCancelled() {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
