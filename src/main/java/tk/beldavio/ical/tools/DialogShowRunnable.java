/*
 * Builds and shows a dialog from the given builder, and arranges for the latch to count down once
 * that dialog is dismissed, so a thread waiting on the latch resumes only after dismissal. Because
 * create and show run inside run, this runnable has to execute on the UI thread, as Android
 * dialogs require.
 */
package tk.beldavio.ical.tools;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;

import java.util.concurrent.CountDownLatch;

class DialogShowRunnable implements Runnable {
    final AlertDialog.Builder dialogBuilder;
    final CountDownLatch latch;

    DialogShowRunnable(AlertDialog.Builder dialogBuilder, CountDownLatch latch) {
        this.dialogBuilder = dialogBuilder;
        this.latch = latch;
    }

    @Override
    public void run() {
        final Dialog dialog = dialogBuilder.create();
        // The dismiss listener is attached before show, so no dismissal can happen without
        // reaching the latch.
        dialog.setOnDismissListener(new LatchCountDownDismissListener(this));

        dialog.show();
    }
}
