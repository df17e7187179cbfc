/*
 * Applies a value from an input dialog by showing it in the read timeout field and storing it as
 * the read timeout.
 */
package tk.beldavio.ical.settings;

import tk.beldavio.ical.tools.DialogFactory;

class SyncDelayListener implements DialogFactory.InputCallback {
    final SettingsFragment owner;

    SyncDelayListener(final SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onInput(final String value) {
        owner.readTimeoutEdit.setText(value);
        // Multiplied by 1000 when stored, e.g. "30" becomes 30000; the text must parse as an int.
        owner.settings.setReadTimeout(Integer.parseInt(value) * 1000);
    }

    @Override
    public void onCancel() {
    }
}
