/*
 * Counts down the latch owned by the given DialogShowRunnable when its dialog is dismissed, which
 * releases whoever waits on that latch. Each dismissal counts down once.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

class LatchCountDownDismissListener implements DialogInterface.OnDismissListener {
    final DialogShowRunnable task;

    LatchCountDownDismissListener(DialogShowRunnable task) {
        this.task = task;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        task.latch.countDown();
    }
}
