/*
 * Callback given to requireUnlocked from the encryption screen; when unlocking succeeds, it
 * refreshes that screen's button label and reset visibility through updateStatus.
 */
package tk.beldavio.ical.settings;

import tk.beldavio.ical.tools.crypto.EncryptionManager;

class EncryptionRefreshCallback implements EncryptionManager.Callback {
    final EncryptionFragment fragment;

    EncryptionRefreshCallback(final EncryptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess() {
        fragment.updateStatus();
    }
}
