/*
 * List-dialog handler for picking a root: it clears both of the chooser's navigation histories,
 * then navigates to the root at the tapped index.
 */
package tk.beldavio.ical.tools.dialog;

import android.content.DialogInterface;

class FileSelectionClickListener implements DialogInterface.OnClickListener {
    final FileChooseDialog entryDialog;
    final FileItem[] roots;

    FileSelectionClickListener(FileChooseDialog entryDialog, FileItem[] root) {
        this.entryDialog = entryDialog;
        this.roots = root;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        entryDialog.historyLists.clear();
        entryDialog.history.clear();
        entryDialog.navigateTo(roots[which]);
    }
}
