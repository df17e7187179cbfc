/*
 * Selection listener for local files. It writes the chosen absolute path into the view, or logs an
 * error and shows a toast when the file or its path is null.
 */
package tk.beldavio.ical.tools.dialog;

import android.content.Context;
import android.widget.Toast;

import java.io.File;

import tk.beldavio.ical.views.io.InternetFavoriteView;
import tk.beldavio.icalimportexport.R;

class LocalFileChooseListener implements FileChooseDialog.SelectionListener<LocalFile> {
    final InternetFavoriteView view;

    LocalFileChooseListener(InternetFavoriteView view) {
        this.view = view;
    }

    @Override
    public void onSelected(LocalFile entry) {
        Context context = view.getContext();
        File file = entry.getFile();
        if (file == null) {
            FileChooserLauncher.log.error("Choosen file is null.");

            // When the view has no context the toast is skipped, but the error is still logged.
            if (context != null) {
                Toast.makeText(context, context.getString(R.string.error_file_or_folder_not_found), Toast.LENGTH_LONG)
                        .show();
            }
        } else if (file.getAbsolutePath() == null) {
            FileChooserLauncher.log.error("Absolute path is null: {}", file);


            if (context != null) {
                Toast.makeText(context, context.getString(R.string.error_file_or_folder_not_found), Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // substring(1) drops the first character of the absolute path, so "/sdcard/cal.ics"
            // becomes "sdcard/cal.ics" before the directory slash rule is applied.
            FileChooserLauncher.updateInputUrl(view, entry.getFile().getAbsolutePath().substring(1), entry);
        }
    }

    @Override
    public void onBack() {

    }
}
