/*
 * Sets styled Spanned loading text on the task's progress view; setLoadingSpanned posts it so the
 * change runs on the view's thread.
 */
package tk.beldavio.ical.tasks;

import android.text.Spanned;

class SpannedLoadingTextRunnable implements Runnable {

    final BaseProgressTask task;
    final Spanned text;

    SpannedLoadingTextRunnable(BaseProgressTask baseProgressTask, Spanned text) {
        this.task = baseProgressTask;
        this.text = text;
    }

    @Override
    public void run() {
        task.progressView.setLoadingText(text);
    }
}
