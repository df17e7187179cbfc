/*
 * Holds the settings shared by a processing run: the context, an enabled flag and an optional wake
 * lock. open() acquires and close() releases the lock only when one was asked for at construction,
 * so the calls should be paired; otherwise both do nothing.
 */
package tk.beldavio.ical.processor;

import android.content.Context;

import tk.beldavio.ical.tools.wakelock.WakeLockHelper;

public class ProcessLifecycle {

    private boolean withHelper;
    private boolean enabled;
    private WakeLockHelper helper;
    private Context context;

    public ProcessLifecycle(final Context aContext, final boolean aEnabled,
            final boolean aWithWakeLock) {

        // The helper stays null without a wake lock, and withHelper guards every use of it.
        if (aWithWakeLock) {
            helper = new WakeLockHelper(aContext);
        }

        context = aContext;
        enabled = aEnabled;
        withHelper = aWithWakeLock;
    }

    protected void open() {
        if (withHelper) {
            helper.acquire();
        }
    }

    protected Context getContext() {
        return context;
    }

    protected void close() {
        if (withHelper) {
            helper.release();
        }

    }

    public boolean isEnabled() {
        return enabled;
    }
}
