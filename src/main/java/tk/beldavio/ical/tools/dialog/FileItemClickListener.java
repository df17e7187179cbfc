/*
 * Click handler that makes the chooser offer its root entries again, by calling chooseRoot with
 * the roots it was given.
 */
package tk.beldavio.ical.tools.dialog;

import android.view.View;

class FileItemClickListener implements View.OnClickListener {
    final FileChooseDialog entryDialog;
    final FileItem[] roots;


    FileItemClickListener(FileChooseDialog entryDialog, FileItem[] root) {
        this.entryDialog = entryDialog;
        this.roots = root;
    }

    @Override
    public void onClick(View v) {
        entryDialog.chooseRoot(roots);
    }
}
