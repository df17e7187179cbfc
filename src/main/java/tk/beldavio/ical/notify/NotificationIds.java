/*
 * Supplies the int ids that notifications are posted and cancelled under, plus a check of whether
 * a schedule's notifications go through channels. Three fixed ids are returned as constants, and
 * the other ids come from a schedule's id or an account name, with the current time as the
 * fallback when the object is null.
 */
package tk.beldavio.ical.notify;

import android.accounts.Account;
import android.os.Build;

import tk.beldavio.ical.model.Schedule;

public class NotificationIds {

    public static int primaryNotificationId() { return 0x4BEE0B6A; }

    public static int secondaryNotificationId() { return 0x4BEE0B6B; }

    public static int tertiaryNotificationId() { return 0x4BEE0B69; }

    /**
     * Casting the long id to int keeps its low 32 bits, so id 42 becomes 42; a null schedule gets
     * the current time in milliseconds cut to an int, an id that no later call can match.
     */
    public static int getScheduleId(Schedule schedule) {

        if (schedule == null) {
            return (int) System.currentTimeMillis();
        }

        return (int) schedule.getId();
    }

    /**
     * Requires both a matching schedule type and Android O or later; any type other than the three
     * listed returns false on every version.
     */
    public static boolean supportsChannels(Schedule schedule) {

        switch (schedule.getType()) {

            case EXPORT:
            case IMPORT:
            case TRANSFER:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

            default:
                return false;
        }
    }

    /**
     * The same account name always yields the same hash, so a notification for an account can be
     * replaced or cancelled later; different names can still collide.
     */
    public static int getAccountId(Account account) {

        if (account == null) {
            return (int) System.currentTimeMillis();
        }

        return account.name.hashCode();
    }
}
