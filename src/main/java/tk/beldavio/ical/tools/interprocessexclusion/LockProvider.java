package tk.beldavio.ical.tools.interprocessexclusion;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.android.utils.IoUtils;

/**
 * The LockProvider allows processes to lock a calendar. A lock is stored in a lock file. A process asking for a lock
 * that is held by another process gets the information about the current holder back, until the lock is released or
 * has not been refreshed for 30 seconds.
 */
public class LockProvider extends ContentProvider {

    private static final Logger logger = LoggerFactory.getLogger(LockProvider.class.getName());
    private File lockDir;

    /**
     * Builds a URI for locking a given calendarId. The URI always contains the packagename of the application, thus the
     * context is required.
     *
     * The URI contains:
     *
     * <ul>
     * <li>The authority with the applications package name and the constant '.lockprovider'.</li>
     * <li>The calendarId of the calendar which shall be locked.</li>
     * </ul>
     *
     * @param ctx The application context.
     * @param calendarId The id of the calendar that shall be locked.
     *
     * @return The lock URI.
     */
    public static Uri lockUri(final Context ctx, final long calendarId) {
        return Uri.withAppendedPath(Uri
                .parse("content://" + ctx.getPackageName() + ".lockprovider"), Long.toString(calendarId));
    }

    /**
     * Unlocks the given notebookId.
     *
     * @param ctx The context. Must no be null.
     * @param notebookId The notebook id whose lock shall be unlocked.
     *
     * @return False if no lock has been deleted, true otherwise or if unlocking failed.
     */
    public static boolean unlock(final Context ctx, final long notebookId) {
        try {
            final int result = ctx.getContentResolver().delete(LockProvider.lockUri(ctx, notebookId), null, null);
            // A delete count of zero or less means no lock file was removed. An exception is only
            // logged and still gives true, as the Javadoc states.
            if (result <= 0) {
                return false;
            }
        } catch (final Exception localException) {
            logger.error("Unlocking failed: " + notebookId, localException);
        }
        return true;
    }

    /**
     * Deletes the lock file for the specified calendar id.
     *
     * @param uri The URI of the lock. The last path segment is the calendar id.
     * @param selection Not used in that case.
     * @param selectionArgs Not used in that case.
     *
     * @return 1 if the lock has been deleted, 0 otherwise.
     */
    @Override
    public synchronized int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // A last segment that is not a number makes parseLong throw NumberFormatException.
        final long calId = Long.parseLong(uri.getLastPathSegment());
        final File lockFile = lockFile(calId);
        // File.delete also returns false when no lock file exists, so a missing lock reports 0.
        if (lockFile.delete()) {
            logger.debug("Deleting lock for calendar: {}", calId);
            return 1;
        } else {
            logger.debug("Deleting lock for calendar: {} failed", calId);
            return 0;
        }
    }

    /**
     * Gets the type of this provider.
     *
     * @param uri The URI of the requested type.
     *
     * @return Always null.
     */
    @Override
    public String getType(final Uri uri) {
        return null;
    }

    /**
     * Inserting is not supported.
     *
     * @param uri Not used here.
     * @param values Not used here.
     *
     * @return Always null.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    /**
     * Method which is called when the ContentProvider is instantiated. For this ContentProvider, always true is
     * returned.
     *
     * @return True is returned here.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Queries for a Lock on the specified calendar / notebookId. The behaviour is as follows:
     *
     * <ul>
     * <li>If there is no lock, the lock is taken by the caller.</li>
     * <li>If the lock is held by a process with the same id as here, reset the LockInfo and return it.</li>
     * <li>If the lock of a foreign process has not been refreshed for 30 seconds, the lock is taken by the caller.</li>
     * <li>Otherwise return the lockinfo of the owning process, indicating that this one has not aquired the lock.</li>
     * </ul>
     *
     * @param uri The URI for locking. The calendarId is contained in the last path segment of the URI.
     * @param projection This property has no effect here.
     * @param selection This property has no effect here.
     * @param selectionArgs The request arguments. First argument is the callerName. Second argument the callerId.
     * @param sortOrder This property has no effect here.
     *
     * @return A cursor with one row and the columns lockerName, lockerId, calendarId and lockedAt of the lock holder.
     */
    @Override
    public synchronized Cursor query(final Uri uri, final String[] projection, final String selection,
                                     final String[] selectionArgs, final String sortOrder) {
        // selectionArgs must hold at least two entries, name first and id second, in the order
        // fetchLock passes them. Because query is synchronized, the read-check-write in lock runs
        // as one step for calls to this provider instance.
        LockInfo lockInfo = new LockInfo(selectionArgs[0], selectionArgs[1], Long.parseLong(uri.getLastPathSegment()),
                System.currentTimeMillis());
        try {
            lockInfo = lock(lockInfo);
        } catch (final Exception ex) {
            logger.error("Locking failed…", ex);
        }
        // Keep this column order, because fetchLock reads columns 0, 1 and 3 by position.
        final MatrixCursor lockInfoCusor = new MatrixCursor(new String[] { "lockerName",
                "lockerId", "calendarId", "lockedAt" });
        lockInfoCusor.newRow().add(lockInfo.lockerName).add(lockInfo.lockerId)
                .add(lockInfo.calendarId).add(lockInfo.lockedAt);
        return lockInfoCusor;
    }

    /**
     * Updating is not supported.
     *
     * @param uri Not used here.
     * @param values Not used here.
     * @param selection Not used here.
     * @param selectionArgs Not used here.
     *
     * @return Always 0.
     */
    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        return 0;
    }

    private File getLockDir() {
        if (this.lockDir == null) {
            // The lock folder lives in the app cache dir and is created lazily. mkdir returns
            // false when the folder already exists, and the result is not checked.
            this.lockDir = new File(getContext().getCacheDir(), "lockerfolder");
            this.lockDir.mkdir();
        }

        return this.lockDir;
    }

    /**
     * Handles one request in this order: no lock file, then a refresh by the same lockerId, then a
     * takeover of a lock older than 30 s. Otherwise the existing holder is returned unchanged.
     * Every branch that takes the lock rewrites the file with the caller's new timestamp.
     */
    private LockInfo lock(final LockInfo lockInfo) throws IOException {
        final File lockFile = lockFile(lockInfo.calendarId);
        final LockInfo existingLockInfo = readLockInfo(lockFile, lockInfo.calendarId);
        if (existingLockInfo == null) {
            logger.debug("Locking: {}", lockInfo);
            writeLockInfo(lockFile, lockInfo);
            return lockInfo;
        }

        // The same id means the holder is refreshing its own lock, and the new lockedAt restarts
        // the 30-second window. LockRefresher relies on this every 15 seconds.
        if (TextUtils.equals(existingLockInfo.lockerId, lockInfo.lockerId)) {
            logger.debug("Relocking: {}", lockInfo);
            writeLockInfo(lockFile, lockInfo);
            return lockInfo;
        }

        // Check if 30 seconds have been passed
        if (System.currentTimeMillis() - existingLockInfo.lockedAt > 30 * 1000) {
            // Example: lockedAt 10000 and now 40001 gives 30001 ms, which is more than 30000, so
            // the caller takes over. Exactly 30000 ms still counts as held.
            logger.debug("Overlocking: {}", lockInfo);
            writeLockInfo(lockFile, lockInfo);
            return lockInfo;
        }
        logger.debug("Already locked by: {}", existingLockInfo);
        return existingLockInfo;
    }

    private LockInfo readLockInfo(final File lockFile, final long calId) throws IOException {

        // Without a lock file the calendar counts as unlocked, and null tells lock to take it.
        if (!lockFile.exists()) {
            return null;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(lockFile));
            return LockInfo.read(calId, reader);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    private void writeLockInfo(final File lockFile, final LockInfo lockInfo) throws IOException {
        BufferedWriter writer = null;
        try {
            // FileWriter truncates the file, so the file's single line always holds only the
            // latest lock record.
            writer = new BufferedWriter(new FileWriter(lockFile));
            lockInfo.write(writer);
        } finally {
            IoUtils.closeQuietly(writer);
        }
    }

    /**
     * There is one file per calendar id, for example 42.lock.
     */
    private File lockFile(final long calId) {
        return new File(getLockDir(), calId + ".lock");
    }

    /**
     * Tries to lock the given calendar and fetches the info about the lock and its owner.
     *
     * @param ctx The Android application context.
     * @param callerName The name of the caller.
     * @param callerId The id of the caller.
     * @param calendarId The id of the calendar whose lock information shall be fetches.
     * @return The lock information for the given calendar.
     */
    public static LockInfo fetchLock(final Context ctx, final String callerName, final String callerId,
                                     final long calendarId) {
        try {
            final ContentValues requestItems = new ContentValues();
            requestItems.put("lockerId", callerId);
            requestItems.put("lockerName", callerName);

            // Caller name and id are passed as selectionArgs, in the order query expects.
            final Cursor cursor = ctx.getContentResolver().query(lockUri(ctx, calendarId), null, null,
                    new String[] { callerName, callerId }, null);
            try {
                cursor.moveToNext();
                // The calendar id comes from the argument, not from column 2 of the row.
                return new LockInfo(
                        cursor.getString(0),
                        cursor.getString(1),
                        calendarId,
                        cursor.getLong(3));
            } finally {
                IoUtils.closeQuietly(cursor);
            }
        } catch (final Exception localException) {
            logger.error("Locking failed: " + callerName + "/" + callerId + "/" + calendarId, localException);
            return new LockInfo(callerName, callerId, calendarId, System.currentTimeMillis());
        }
    }

    /**
     * This is the record kept in a lock file and returned in the query row. lockedAt is in
     * milliseconds from System.currentTimeMillis.
     */
    public static class LockInfo {
        private String lockerName;
        private String lockerId;
        private long calendarId;
        private long lockedAt;

        public LockInfo(final String lockerName, final String lockerId, final long calendarId, final long lockedAt) {
            this.lockerName = lockerName;
            this.lockerId = lockerId;
            this.calendarId = calendarId;
            this.lockedAt = lockedAt;
        }

        @Override
        public String toString() {
            return "LockInfo{" +
                    "lockerName='" + lockerName + '\'' +
                    ", lockerId='" + lockerId + '\'' +
                    ", calendarId=" + calendarId +
                    ", lockedAt=" + lockedAt +
                    '}';
        }

        public String getLockerId() {
            return lockerId;
        }

        public String getLockerName() {
            return lockerName;
        }

        public void write(final Writer writer) throws IOException {
            // The format is name:id:lockedAt on one line, for example Sync:123:1000. A ':' inside
            // the name or id would shift the fields that read splits apart.
            writer.write(lockerName + ":" + lockerId + ":" + lockedAt);
        }

        public static LockInfo read(final long calId, BufferedReader reader) throws IOException {
            // Expects the line written by write. The calendar id is not stored in the file and is
            // taken from the file name instead.
            String[] split = reader.readLine().split(":");
            return new LockInfo(split[0], split[1], calId, Long.parseLong(split[2]));
        }
    }
}
