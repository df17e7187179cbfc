/*
 * Confirm handler for a dialog of CalDavConnectFragment. It deletes the fragment's current account
 * through the fragment's AccountHelper and then navigates back, whichever button index was passed.
 */
package tk.beldavio.ical.caldav.setup;

import android.content.DialogInterface;

class DeleteAccountListener implements DialogInterface.OnClickListener {
    final CalDavConnectFragment calDavConnectFragment;

    DeleteAccountListener(CalDavConnectFragment calDavConnectFragment) {
        this.calDavConnectFragment = calDavConnectFragment;
    }

    @Override
    public void onClick(DialogInterface dialog,
                        int which) {
        calDavConnectFragment.accountHelper.deleteAccount(calDavConnectFragment.account);
        calDavConnectFragment.navigateBack();
    }
}
