/*
 * Starts a settings import once a password is entered, pairing the chosen file with the secret as
 * the SettingsImportTask input.
 */
package tk.beldavio.ical.tools.settings;

import android.util.Pair;

import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.dialog.LocalFile;

class ImportNameListener implements DialogFactory.SecretCallback {
	final ImportFileChooserListener parent;
	final LocalFile file;

	ImportNameListener(ImportFileChooserListener parent, LocalFile file) {
		this.parent = parent;
		this.file = file;
	}

	@Override
		public void onSecretEntered(String secret) {
			SettingsTransfer.SettingsImportTask task = new SettingsTransfer.SettingsImportTask(parent.activity,
					parent.view);
			// The import acts only if getFile() yields a File or an InputStream.
			task.startTask(new Pair<Object, String>(file.getFile(), secret));
		}
}
