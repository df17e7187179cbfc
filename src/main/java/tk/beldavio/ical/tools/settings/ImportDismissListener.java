/*
 * Passes dismissal of the import result dialog to the import task's dismissDialog hook, which does
 * nothing unless a subclass overrides it.
 */
package tk.beldavio.ical.tools.settings;

import android.content.DialogInterface;

class ImportDismissListener implements DialogInterface.OnDismissListener {
	final SettingsTransfer.SettingsImportTask importTask;

	ImportDismissListener(SettingsTransfer.SettingsImportTask importTask) {
		this.importTask = importTask;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		importTask.dismissDialog();
	}
}
