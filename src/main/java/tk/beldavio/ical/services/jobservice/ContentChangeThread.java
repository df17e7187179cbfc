/*
 * Runs the content-change work off the main thread. It asks the receiver to sync changed accounts
 * and logs any failure. It then re-arms the content trigger and reports the job finished without
 * asking for a reschedule.
 */
package tk.beldavio.ical.services.jobservice;

import android.accounts.Account;
import android.app.job.JobParameters;

class ContentChangeThread extends Thread {
    final ContentProviderChangeReceiver receiver;
    final JobParameters parameters;

    ContentChangeThread(final ContentProviderChangeReceiver receiver, final JobParameters params) {
        this.receiver = receiver;
        parameters = params;
    }

    @Override
    public void run() {
        ContentProviderChangeReceiver.log.debug("Notified content change…");
        try {
            receiver.syncChangedAccounts();
        } catch (Exception e) {
            ContentProviderChangeReceiver.log.error("Failed to check for changed accounts…", e);
        }

        // This runs even when the check failed, so later provider changes still reach the
        // receiver.
        JobService.scheduleContentTrigger(receiver.getBaseContext(), (Account[]) null);
        receiver.jobFinished(parameters, false);
    }
}
