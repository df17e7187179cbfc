/*
 * Receives the backup file picked in showBackupChooser and asks for its password.
 * ImportNameListener then carries the file, the activity and the panel on to the import. Going
 * back does nothing.
 */
package tk.beldavio.ical.tools.settings;

import android.app.Activity;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.dialog.FileChooseDialog;
import tk.beldavio.ical.tools.dialog.LocalFile;

class ImportFileChooserListener implements FileChooseDialog.SelectionListener<LocalFile> {
	final Activity activity;
	final LoadingPanelView view;

	ImportFileChooserListener(Activity activity, LoadingPanelView view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
		public void onSelected(LocalFile file) {
			DialogFactory.showPasswordDialog(activity, new ImportNameListener(this, file));
		}

	@Override
	public void onBack() {

	}
}
