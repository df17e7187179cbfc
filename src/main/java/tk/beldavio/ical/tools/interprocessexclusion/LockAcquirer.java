package tk.beldavio.ical.tools.interprocessexclusion;

import android.content.Context;
import android.text.TextUtils;

import lombok.SneakyThrows;
import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.icalimportexport.R;

/**
 * This class provides a helper to lock a calendar resource to guarantee that changes are performed correctly. The
 * locking is similar to the database locking. You may acquire a lock on a specific resource. However the lock has a
 * validity period. If this validity expires, the lock can be taken over. Thus the locks are "not really" locks, they only
 * garantuee that for a short period these will be consistent.
 *
 * This means concretely: A LockHolder may hold a lock for a resource. This lock is not indefinitely hold, rather than
 * that the lock holder has to refresh the lock within a given period. If a lockholder does not refresh its lock, the
 * lock can be acquired by another LockHolder.
 */
public class LockAcquirer {

    /**
     * Acquires an elementary lock on the given calendar.
     *
     * @param tag The name of the caller.
     * @param ctx The application context. Must not be null.
     * @param calendar The calendar which shall be locked.
     * @param progressTask A task where the UI is used in order inform the user about locks.
     *
     * @return The holder of the acquired lock.
     *
     * @throws ProcessingCancelledException If the task has been cancelled while waiting for the lock.
     */
    public static synchronized LockHolder acquire(String tag, final Context ctx, final AndroidCalendar calendar, BaseProgressTask progressTask) throws ProcessingCancelledException {
        // All three acquire methods are static synchronized on LockAcquirer, so within one process
        // a second caller blocks until the first has the lock or gives up.
        final String callerName = tag;
        // nanoTime gives each acquire call its own locker id, so two calls from the same process
        // are still different holders.
        final String callerId = Long.toString(System.nanoTime());
        final long calendarId = calendar.getId();


        while (true) {
            final LockProvider.LockInfo lockInfo = LockProvider.fetchLock(ctx, callerName, callerId, calendarId);
            // The lock is ours only if the returned info carries our id. Otherwise it describes
            // the current holder.
            if (TextUtils.equals(lockInfo.getLockerId(), callerId)) {
                // The holder starts refreshing right away, and the lock stays held until release
                // is called.
                final LockHolder lockHolder = new LockHolder(ctx, callerName, callerId, calendarId);
                return lockHolder;
            } else if (!progressTask.isRunning()) {
                throw new ProcessingCancelledException();
            } else {
                progressTask.onSecretEntered(describeLock(lockInfo, ctx));
                try {
                    // Polls every 3 seconds. A foreign lock that is no longer refreshed is taken
                    // over after about 30 seconds plus one poll.
                    Thread.sleep(3000);
                } catch (Exception e) {
                    // Interrupts are ok here. We just try again
                }
            }
        }
    }

    /**
     * Same polling as the task variant, but with no way to cancel: it waits until the lock is
     * obtained.
     */
    public static synchronized LockHolder acquire(String tag, final Context ctx, final AndroidCalendar calendar, Broadcaster broadcaster) {
        final String callerName = tag;
        final String callerId = Long.toString(System.nanoTime());
        final long calendarId = calendar.getId();

        while (true) {
            final LockProvider.LockInfo lockInfo = LockProvider.fetchLock(ctx, callerName, callerId, calendarId);
            if (TextUtils.equals(lockInfo.getLockerId(), callerId)) {
                final LockHolder lockHolder = new LockHolder(ctx, callerName, callerId, calendarId);
                return lockHolder;
            } else {
                broadcaster.sendMessage(describeLock(lockInfo, ctx));
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                    // Interrupts are ok here. We just try again
                }
            }
        }
    }

    /**
     * Acquires an elementary lock on the given calendar.
     *
     * @param tag The name of the caller.
     * @param ctx The application context. Must not be null.
     * @param calendar The calendar which shall be locked.
     * @param listener The listener which is asked whether waiting shall be cancelled.
     *
     * @return The holder of the acquired lock.
     */
    @SneakyThrows
    public static synchronized LockHolder acquire(String tag, final Context ctx, final AndroidCalendar calendar, CountingProcessListener listener) {
        // ProcessingCancelledException is thrown without being declared, through @SneakyThrows.
        final String callerName = tag;
        final String callerId = Long.toString(System.nanoTime());
        final long calendarId = calendar.getId();
        LockHolder localLockHolder;
        for (;;) {
            final LockProvider.LockInfo lockInfo = LockProvider.fetchLock(ctx, callerName, callerId, calendarId);
            if (TextUtils.equals(lockInfo.getLockerId(), callerId)) {
                localLockHolder = new LockHolder(ctx, callerName, callerId, calendarId);
                break;
            }
            // With a null listener, waiting cannot be cancelled.
            if (listener != null) {
                if (listener.shouldCancel()) {
                    throw new ProcessingCancelledException();
                }
                listener.onFinished(describeLock(lockInfo, ctx), false, false);
            }
            try {
                Thread.sleep(3000L);
            } catch (Exception localException) {
            }
        }
        return localLockHolder;
    }

    /**
     * Creates a describing string about the lock.
     *
     * @param lockInfo The lock information which shall be displayed. The locker name is taken from it.
     * @param ctx The context for loading android ressources.
     */
    public static String describeLock(final LockProvider.LockInfo lockInfo, Context ctx) {
        final String lockerName = lockInfo.getLockerName();
        // A null or empty locker name selects the nameless message.
        if (!TextUtils.isEmpty(lockerName)) {
            return ctx.getString(R.string.locker_helper_locked_withname, lockerName);
        }
        return ctx.getString(R.string.locker_helper_locked_nameless);
    }
}
