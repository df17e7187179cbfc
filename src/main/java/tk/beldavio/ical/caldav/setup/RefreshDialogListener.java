/*
 * Confirm handler for CaldavCreateFragment's nothing-selected dialog; it moves straight to the
 * next screen through startNextScreen without changing any account.
 */
package tk.beldavio.ical.caldav.setup;

import android.content.DialogInterface;

class RefreshDialogListener implements DialogInterface.OnClickListener {

    final CaldavCreateFragment caldavCreateFragment;

    RefreshDialogListener(CaldavCreateFragment caldavCreateFragment) {
        this.caldavCreateFragment = caldavCreateFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        caldavCreateFragment.startNextScreen();
    }
}
