/*
 * Dialog button handler for confirming a choice: it passes the entry it was built with to the
 * chooser's selection listener, then dismisses that chooser's dialog.
 */
package tk.beldavio.ical.tools.dialog;

import android.content.DialogInterface;

class ConfirmSelectionListener implements DialogInterface.OnClickListener {
    final FileChooseDialog entryDialog;
    final FileItem entry;

    ConfirmSelectionListener(FileChooseDialog entryDialog, FileItem entry) {
        this.entryDialog = entryDialog;
        this.entry = entry;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        entryDialog.listener.onSelected(entry);
        entryDialog.dialog.dismiss();
    }
}
