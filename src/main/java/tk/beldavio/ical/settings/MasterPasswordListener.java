/*
 * Receives the master password typed into BackupFragment's prompt and, if EncryptionManager
 * accepts it, continues the backup or restore for the button that opened the prompt.
 */
package tk.beldavio.ical.settings;

import android.view.View;

import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.crypto.EncryptionManager;
import tk.beldavio.icalimportexport.R;

class MasterPasswordListener implements DialogFactory.InputCallback {
    final BackupFragment backupFragment;
    final View           button;

    MasterPasswordListener(final BackupFragment backupFragment, final View button) {
        this.backupFragment = backupFragment;
        this.button = button;
    }

    @Override
    public void onInput(String input) {
        if (EncryptionManager.getInstance(backupFragment.getContext()).checkPassword(input)) {
            backupFragment.handleClick(button);
        } else {
            // A wrong password only shows an error; the user must tap the button again to retry.
            DialogFactory.showErrorDialog(backupFragment.getContext(), backupFragment.getString(R.string.error_encryption));
        }
    }

    /**
     * Cancelling drops the pending backup or restore without any message.
     */
    @Override
    public void onCancel() {

    }
}
