/*
 * Dismiss handler that tells the chooser's selection listener the user backed out; when no
 * listener is set, dismissing does nothing.
 */
package tk.beldavio.ical.tools.dialog;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnDismissListener {
    final FileChooseDialog dialog;

    DialogDismissListener(FileChooseDialog entryDialog) {
        this.dialog = entryDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (this.dialog.listener != null) {
            this.dialog.listener.onBack();
        }
    }
}
