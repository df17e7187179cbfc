/*
 * Runs when the calendar update summary is dismissed, however it is closed, and moves the create
 * fragment to its next screen through the task's fragment field.
 */
package tk.beldavio.ical.caldav.setup;

import android.content.DialogInterface;

class RefreshOnDismissListener implements DialogInterface.OnDismissListener {
    final CaldavCreateFragment.CreateAccountTask createAccountTask;

    RefreshOnDismissListener(CaldavCreateFragment.CreateAccountTask createAccountTask) {
        this.createAccountTask = createAccountTask;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.createAccountTask.fragment.startNextScreen();
    }
}
