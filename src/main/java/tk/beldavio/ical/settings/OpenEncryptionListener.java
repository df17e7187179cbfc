/*
 * Dialog button handler used when encryption is locked during backup or restore; it opens
 * EncryptionFragment from the backup screen with an empty bundle and request code 0.
 */
package tk.beldavio.ical.settings;

import android.content.DialogInterface;
import android.os.Bundle;

class OpenEncryptionListener implements DialogInterface.OnClickListener {
    final BackupFragment backupFragment;

    OpenEncryptionListener(final BackupFragment backupFragment) {
        this.backupFragment = backupFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        backupFragment.startFragmentForResult(EncryptionFragment.class, new Bundle(), 0, true);
    }
}
