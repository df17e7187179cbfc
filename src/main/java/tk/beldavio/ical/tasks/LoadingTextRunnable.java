/*
 * Sets plain loading text on the task's progress view; it is posted through View.post so the
 * change runs on that view's thread.
 */
package tk.beldavio.ical.tasks;

class LoadingTextRunnable implements Runnable {
    final BaseProgressTask task;
    final String text;

    LoadingTextRunnable(BaseProgressTask baseProgressTask, String text) {
        task = baseProgressTask;
        this.text = text;
    }

    @Override
    public void run() {
        task.progressView.setLoadingText(text);
    }
}
