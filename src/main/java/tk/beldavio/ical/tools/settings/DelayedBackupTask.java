/*
 * Runs the settings export for BackupRequestListener, optionally waiting first and optionally
 * handing the result to a caller's callback. doInBackground forwards to exportInBackground, which
 * sleeps 3000 ms when the listener's delayExport flag is set and then runs the shared export. On
 * success, the exported File goes to the listener's callback if there is one; otherwise the usual
 * SettingsExportTask success handling and dialog run.
 */
package tk.beldavio.ical.tools.settings;

import android.app.Activity;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Set;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.exceptions.ResourceException;
import tk.beldavio.ical.model.Schedule;

class DelayedBackupTask extends SettingsTransfer.SettingsExportTask {
	final BackupRequestListener outer;

	DelayedBackupTask(BackupRequestListener outer, Activity activity, LoadingPanelView container,
			boolean includePreferences, boolean includeFavorites, Set<Schedule.TYPE> selectedTypes, OutputStream output) {
		super(activity, container, includePreferences, includeFavorites, selectedTypes, output);
		this.outer = outer;
	}

	@Override
	protected Pair<SettingsTransfer.TransferStats, File> doInBackground(String param) throws IOException, InvalidAlgorithmParameterException,
				InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
				JSONException, ResourceException {
		return exportInBackground(param);
	}

	@Override
	protected Pair<SettingsTransfer.TransferStats, File> exportInBackground(String password) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, JSONException, ResourceException {
		if (outer.delayExport) {
			try {
				// An interrupt only cuts the wait short; the export still runs afterwards.
				Thread.sleep(3000);
			} catch (InterruptedException e) {

			}
		}

		return super.exportInBackground(password);
	}

	@Override
	protected void onSuccess(Pair<SettingsTransfer.TransferStats, File> value) {
		if (outer.callback != null) {
			// This branch skips super.onSuccess, so neither the base success handling nor the
			// export success dialog runs.
			outer.callback.onExported(value.second);
		} else {
			super.onSuccess(value);
		}
	}
}
