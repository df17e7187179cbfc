/*
 * Carries the export options from startBackupTo to the point where the user confirms the export
 * dialog. A choice starts a DelayedBackupTask with the stored activity, panel, output, flags and
 * the entered password. Dismissing the dialog only reports onCancelled, and only if a callback was
 * given.
 */
package tk.beldavio.ical.tools.settings;

import android.app.Activity;

import java.io.OutputStream;
import java.util.Set;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tools.DialogFactory;

class BackupRequestListener implements DialogFactory.ScheduleDialogCallback {
	final Activity activity;
	final LoadingPanelView container;
	final OutputStream output;
	final boolean delayExport;
	final SettingsTransfer.TransferCallback callback;

	BackupRequestListener(Activity activity, LoadingPanelView container, OutputStream output,
			boolean delayExport, SettingsTransfer.TransferCallback callback) {
		this.activity = activity;
		this.container = container;
		this.output = output;
		this.delayExport = delayExport;
		this.callback = callback;
	}

	@Override
		public void onScheduleChosen(String password, boolean includePreferences,
				boolean includeFavorites, Set<Schedule.TYPE> selectedTypes) {
			// A new task is built for each choice; the flags and types go through the constructor,
			// while the password is passed only to startTask.
			new DelayedBackupTask(this, activity, container, includePreferences,
					includeFavorites, selectedTypes, output).startTask(password);
		}

	@Override
	public void onDismissed() {
		if (callback != null) {
			callback.onCancelled();
		}

	}

}
