/*
 * Applies a value from an input dialog by showing it in the connect timeout field and storing it
 * as the connect timeout.
 */
package tk.beldavio.ical.settings;

import tk.beldavio.ical.tools.DialogFactory;

class SyncTimeoutListener implements DialogFactory.InputCallback {
    final SettingsFragment owner;

    SyncTimeoutListener(final SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onInput(final String value) {
        owner.connectTimeoutEdit.setText(value);
        // Multiplied by 1000 when stored, e.g. "30" becomes 30000; the text must parse as an int.
        owner.settings.setConnectTimeout(Integer.parseInt(value) * 1000);
    }

    @Override
    public void onCancel() {
    }
}
