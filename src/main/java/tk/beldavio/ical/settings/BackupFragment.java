/*
 * Settings screen with a backup button and a restore button, both routed through one click handler
 * that first checks encryption state. When encryption is locked, a dialog is shown that can open
 * EncryptionFragment. When encryption is enabled, a master password prompt appears, and
 * MasterPasswordListener calls handleClick only for a correct password. Otherwise handleClick runs
 * at once, starting a backup or showing the backup chooser on the hosting activity with this
 * fragment's loading panel.
 */
package tk.beldavio.ical.settings;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.settings.SettingsTransfer;
import tk.beldavio.ical.tools.crypto.EncryptionManager;
import tk.beldavio.icalimportexport.R;

public class BackupFragment
        extends BaseCalendarFragment
        implements View.OnClickListener {
    /**
     * Set in onViewCreated and compared by identity in handleClick to tell the two buttons apart.
     */
    private View backupButton;
    private View restoreButton;

    @Override
    public View onCreateView(final android.view.LayoutInflater inflater, final android.view.ViewGroup container, final android.os.Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_backup, container, false);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_settings_backup_restore_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backupButton = view.findViewById(R.id.fragment_settings_backup_restore_backup);
        restoreButton = view.findViewById(R.id.fragment_settings_backup_restore_restore);

        backupButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // State is read fresh on each click, so changes made on the encryption screen take effect
        // without recreating this fragment.
        final EncryptionManager statusChecker = EncryptionManager.getInstance(getContext());
        if (statusChecker.isLocked()) {
            DialogFactory.showEncryptionBrokenDialog(getContext(), new OpenEncryptionListener(this), null);
        } else if (statusChecker.isEnabled()) {
            DialogFactory.showInputDialog(getContext(), null, null, android.R.string.ok, R.string.dialog_master_password_title, R.string.dialog_master_password_hint, 0, InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT, new MasterPasswordListener(this, v));
        } else {
            handleClick(v);
        }
    }

    void handleClick(View v) {
        if (v == backupButton) {
            SettingsTransfer.startBackup(getActivity(), getLoadingPanel());
        } else if (v == restoreButton) {
            SettingsTransfer.showBackupChooser(getActivity(), getLoadingPanel());
        }
    }
}
