/*
 * Dismiss handler for a secondary dialog: when the chooser has no current item it closes the
 * chooser too, otherwise it re-enables the chooser's buttons.
 */
package tk.beldavio.ical.tools.dialog;

import android.content.DialogInterface;

class DismissCloseListener implements DialogInterface.OnDismissListener {
    final FileChooseDialog entryDialog;

    DismissCloseListener(FileChooseDialog entryDialog) {
        this.entryDialog = entryDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (entryDialog.currentItem == null) {
            entryDialog.dialog.dismiss();
        } else {
            entryDialog.setButtonsEnabled(true);
        }
    }
}
