package tk.beldavio.ical.tools.wakelock;

import android.content.Context;
import android.os.PowerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides means of framing portions of code which needs the lock of the power manager.
 */
public class WakeLockHelper {
    /**
     * The lock is created once, on the first acquire, and reused after that. A partial wake lock
     * keeps the CPU running while the screen may turn off.
     */
    private static final Logger logger = LoggerFactory.getLogger(WakeLockHelper.class.getName());
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;

    /**
     * Creates a new Helper which aquires and releases WakeLocks.
     *
     * @param ctx The Android context of the invoking component.
     */
    public WakeLockHelper(final Context ctx) {
        this.powerManager = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Aquires the wake lock for the current lock helper instance. Every Exception is logged and then discarded.
     */
    public synchronized void acquire() {
        try {
            if (this.wakeLock == null) {
                this.wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tk.beldavio.WakeLockHelper");
            }
            // If newWakeLock gives back null, nothing is acquired and the failure is only logged.
            if (this.wakeLock != null) {
                this.wakeLock.acquire();
            } else {
                logger.warn("Lock could not be acquired.");
            }
        } catch (Exception localException) {
            logger.error("Lock could not be acquired.", localException);
        }
    }

    /**
     * Releases the WakeLock of this instance. See acquire() for Exception handling.
     */
    public void release() {
        try {
            // Before the first acquire there is no lock object, so release does nothing.
            if (this.wakeLock != null) {
                this.wakeLock.release();
            }
        } catch (Exception localException) {
            logger.error("Lock could not be released.", localException);
        }
    }
}
