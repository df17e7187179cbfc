/*
 * Encryption settings screen with an activate/deactivate button and a reset button. updateStatus
 * reads the EncryptionManager state to set the first button's label and the reset button's
 * visibility. It runs on each resume and again after an unlock or reset succeeds, through
 * EncryptionRefreshCallback and EncryptionEnableTask. Activate clicks go through requireUnlocked,
 * while reset clicks ask for confirmation before EncryptionEnableClickListener starts the reset
 * task.
 */
package tk.beldavio.ical.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.crypto.EncryptionManager;
import tk.beldavio.icalimportexport.R;

public class EncryptionFragment
        extends BaseCalendarFragment
        implements View.OnClickListener {
    private TextView activateButton;
    private View     resetButton;

    @Override
    public View onCreateView(final android.view.LayoutInflater inflater, final android.view.ViewGroup container, final android.os.Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_encryption, container, false);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_encryption_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activateButton = (TextView) view.findViewById(R.id.fragment_encryption_activate_deactivate);
        resetButton = view.findViewById(R.id.fragment_encryption_reset);

        activateButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

    }

    /**
     * The states are checked with locked first, so a locked manager gets the re-enable label even
     * if it also reports enabled. The reset button is shown only when encryption is locked or
     * enabled and is hidden when it is off. Both buttons must already be set by onViewCreated.
     */
    final void updateStatus() {
        final EncryptionManager statusChecker = EncryptionManager.getInstance(getActivity());

        if (statusChecker.isLocked()) {
            activateButton.setText(R.string.activity_start_encryption_reenable);
            resetButton.setVisibility(View.VISIBLE);
        } else if (statusChecker.isEnabled()) {
            activateButton.setText(R.string.activity_start_encryption_disable);
            resetButton.setVisibility(View.VISIBLE);
        } else {
            activateButton.setText(R.string.activity_start_encryption_enable);
            resetButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // The labels are refreshed here, after the base onResume() runs, and not in onViewCreated.
        super.onResume();
        updateStatus();
    }

    @Override
    public void onClick(View v) {
        // Temporarily disables the tapped view before acting, guarding against repeated taps.
        ClickDebouncer.disableTemporarily(v);

        final EncryptionManager statusChecker = EncryptionManager.getInstance(getActivity());
        if (activateButton == v) {
            EncryptionManager.getInstance(getActivity()).requireUnlocked(getActivity(), getLoadingPanel(), new EncryptionRefreshCallback(this));
        } else if (resetButton == v) {
            DialogFactory.createConfirmDialog(getContext(), R.string.dialog_encryption_reset_title, R.string.dialog_encryption_reset_message, new EncryptionEnableClickListener(this, statusChecker), null);
        }
    }
}
