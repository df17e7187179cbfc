/*
 * Same dismiss behaviour as DismissCloseListener: with no current item the chooser dialog is
 * closed, otherwise its buttons are enabled again.
 */
package tk.beldavio.ical.tools.dialog;

import android.content.DialogInterface;

class DismissFinishListener implements DialogInterface.OnDismissListener {

    final FileChooseDialog dialog;

    DismissFinishListener(FileChooseDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (dialog.currentItem == null) {
            dialog.dialog.dismiss();
        } else {
            dialog.setButtonsEnabled(true);
        }
    }
}
