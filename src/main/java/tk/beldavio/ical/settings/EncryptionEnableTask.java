/*
 * Background task run after the reset confirmation. It calls disableEncryptionKeepingData on the
 * EncryptionManager held by the launching listener and, on success, refreshes that listener's
 * fragment.
 */
package tk.beldavio.ical.settings;

import android.support.v4.app.Fragment;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.tasks.BaseProgressTask;

class EncryptionEnableTask extends BaseProgressTask<Void, Void> {
    final EncryptionEnableClickListener outer;

    EncryptionEnableTask(final EncryptionEnableClickListener outer, final Fragment context, final LoadingPanelView loadingPanelView) {
        super(context, loadingPanelView);
        this.outer = outer;
    }

    @Override
    protected void onSuccess(final Void aVoid) {
        super.onSuccess(aVoid);
        // Runs after the base success handling, so the buttons show the encryption state that
        // results from the call.
        outer.fragment.updateStatus();
    }

    @Override
    protected Void doInBackground(Void aVoid) throws EncryptionMasterPasswordException {
        outer.statusChecker.disableEncryptionKeepingData(getContext(), true);
        return null;
    }
}
