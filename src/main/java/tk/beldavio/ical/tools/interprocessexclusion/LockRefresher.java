/*
 * Background thread that re-requests the lock every 15 seconds under the holder's caller id,
 * keeping its timestamp inside the 30-second takeover window, and unlocks the calendar once
 * stopped.
 */
package tk.beldavio.ical.tools.interprocessexclusion;

import android.content.Context;

class LockRefresher extends Thread {

    final LockHolder holder;
    final Context context;
    final String lockerName;
    final String lockerId;
    final long calendarId;

    LockRefresher(final LockHolder holder, final Context context, final String lockerName, final String lockerId,
                  final long calendarId) {
        this.holder = holder;
        this.context = context;
        this.lockerName = lockerName;
        this.lockerId = lockerId;
        this.calendarId = calendarId;
    }

    @Override
    public void run() {
        while (!holder.stopped) {
            try {
                Thread.sleep(15 * 1000);
            } catch (final InterruptedException ie) {
                // The interrupt sent by release() ends the wait at once, so unlocking happens
                // without waiting out the sleep.
                break;
            }
            LockProvider.fetchLock(context, lockerName, lockerId, calendarId);
        }
        LockProvider.unlock(context, calendarId);
    }
}
