/*
 * Keeps a calendar lock alive through a refresher thread started on construction; release() stops
 * that thread, which then removes the lock.
 */
package tk.beldavio.ical.tools.interprocessexclusion;

import android.content.Context;

public class LockHolder {

    boolean stopped;

    private Thread refresher;


    public LockHolder(final Context ctx, final String callerName, final String callerId, final long notebookId) {
        this.refresher = new LockRefresher(this, ctx, callerName, callerId, notebookId);
        this.refresher.start();
    }

    public void release() {
        this.stopped = true;
        this.refresher.interrupt();
    }
}
