/*
 * Positive-button handler of the encryption reset confirmation; it starts an EncryptionEnableTask
 * that uses this listener's fragment and EncryptionManager.
 */
package tk.beldavio.ical.settings;

import android.content.DialogInterface;

import tk.beldavio.ical.tools.crypto.EncryptionManager;

class EncryptionEnableClickListener implements DialogInterface.OnClickListener {
    final EncryptionFragment fragment;
    final EncryptionManager  statusChecker;

    EncryptionEnableClickListener(final EncryptionFragment fragment, final EncryptionManager statusChecker) {
        this.fragment = fragment;
        this.statusChecker = statusChecker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog and the pressed button are not inspected, and progress is shown on the
        // fragment's loading panel.
        new EncryptionEnableTask(this, fragment, fragment.getLoadingPanel()).execute();
    }
}
