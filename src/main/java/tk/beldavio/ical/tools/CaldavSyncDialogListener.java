/*
 * Starts a sync job for the stored account on any dialog click, whichever button was pressed. The
 * job is tagged "CaldavDialogSync" and its target comes from JobService.whoFromAccount.
 */
package tk.beldavio.ical.tools;

import android.accounts.Account;
import android.content.Context;
import android.content.DialogInterface;

import tk.beldavio.ical.services.jobservice.JobService;

class CaldavSyncDialogListener implements DialogInterface.OnClickListener {
    final Context context;
    final Account account;

    CaldavSyncDialogListener(Context context, Account account) {
        this.context = context;
        this.account = account;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        JobService.startJob("CaldavDialogSync", context, JobService.whoFromAccount(context, account));
    }
}
