/*
 * Implements an slf4j logger that sends each message at or above its level to logcat and also
 * appends it to one log file shared by every instance. The level is per instance, while the
 * writer, the line count and the file limits are static and guarded by LOCK. Nothing reaches a
 * file until configure has supplied a LogFileManager; the file is then opened on the first record,
 * reopened through the manager once maxLinesPerFile lines are counted, and kept buffered until
 * flushLogFile or closeLogFile.
 */
package tk.beldavio.android.utils.logging;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

import tk.beldavio.android.utils.IoUtils;

public class AndroidLogger extends MarkerIgnoringBase {

    public enum LEVEL {
        OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE;
        /**
         * Levels are ordered by verbosity, so a logger passes a record when its own level's
         * ordinal is at least the record's. At DEBUG, WARN records pass (5 >= 3) and TRACE records
         * don't (5 < 6); no record is ever logged at OFF, so an OFF logger passes nothing.
         */
        public boolean includes(LEVEL level) {
            return this.ordinal() >= level.ordinal();
        }
    }

    private static final long serialVersionUID = -1227274521521287937L;

    /**
     * Maps lower-case level names, including the aliases warning and all, to levels; any other
     * name parses to OFF.
     */
    private static Map<String, LEVEL> levelsByName = new HashMap<String, AndroidLogger.LEVEL>();
    static {
        levelsByName.put("error", LEVEL.ERROR);
        levelsByName.put("fatal", LEVEL.FATAL);
        levelsByName.put("warning", LEVEL.WARN);
        levelsByName.put("warn", LEVEL.WARN);
        levelsByName.put("info", LEVEL.INFO);
        levelsByName.put("debug", LEVEL.DEBUG);
        levelsByName.put("all", LEVEL.TRACE);
        levelsByName.put("trace", LEVEL.TRACE);
    }

    /**
     * Replaced by every constructor; the public one sets TRACE, so all records pass unless a level
     * is set.
     */
    private LEVEL logLevel = LEVEL.TRACE;

    /**
     * Shared by all loggers and read or replaced only under LOCK; null while no file is open.
     */
    private static BufferedWriter writer;
    /**
     * Counts lines in the current file; it restarts at 0 only when an empty file is opened.
     */
    private static int linesWritten;
    /**
     * Stays 0 until configure runs; file writes need configure anyway, since openLogFile opens
     * nothing without a LogFileManager.
     */
    private static int maxLinesPerFile;
    private static final String logTag = AndroidLogger.class.getSimpleName();
    private static LogFileManager logFileManager;

    // Holds the hash value of the last logged throwable.
    public static int lastErrorHash = 0;

    /**
     * Guards every static file field; writeRecord and the static file methods all lock it.
     */
    private static final Object LOCK = new Object();

    /**
     * Only applies while no file is open; it then updates the line limit, but the first
     * LogFileManager created is kept, so a later directory or file count is ignored.
     */
    public static void configure(String logFileDir, int maxLinesPerFile, int maxFiles) {
        synchronized (LOCK) {
            if (writer == null) {
                AndroidLogger.maxLinesPerFile = maxLinesPerFile;
                if (logFileManager == null) {
                    logFileManager = new LogFileManager(logFileDir, maxFiles);
                }
            }
        }
    }

    /**
     * Closes the writer before deleting so no open stream points at a removed file; configure must
     * have run, as logFileManager is used without a null check.
     */
    public static void cleanLogFiles() {
        synchronized (LOCK) {
            closeLogFile();
            logFileManager.deleteAll();
        }
    }

    public static void closeLogFile() {
        synchronized (LOCK) {
            // Clearing writer lets the next record reopen a file through openLogFile.
            if (writer != null) {
                Log.d(logTag, "Logfile will be closed\u2026");
                IoUtils.close(writer);
                writer = null;
            }
        }
    }

    private static void openLogFile() {
        synchronized (LOCK) {
            if (writer == null && logFileManager != null) {
                try {
                    File f = logFileManager.getLogFile();
                    // An empty file means a fresh start, so the line count resets; opening a
                    // non-empty file keeps counting from the current value.
                    if (f.length() == 0) {
                        Log.d(logTag, "New logfile was created\u2026");
                        linesWritten = 0;
                    } else {
                        Log.d(logTag, "Logfile will be attached\u2026");
                    }
                    // Opens in append mode, so reopening the same file adds to it; on failure
                    // writer stays null and records go only to logcat.
                    writer = new BufferedWriter(new FileWriter(f, true), 8192);
                } catch (IOException e) {
                    Log.e(logTag, "Logger could not be created!", e);
                }
            }
        }
    }

    public static void flushLogFile() {
        synchronized (LOCK) {
            if (writer != null) {
                try {
                    Log.d(logTag, "Logfile will be flushed\u2026");
                    // Buffered records reach the file only when the buffer fills, on flush or on
                    // close, so unflushed lines are lost if the process ends first.
                    writer.flush();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Order matters: the old writer must be cleared first, because openLogFile does nothing while
     * a writer exists.
     */
    private void rotateLogFile() {
        closeLogFile();
        openLogFile();
    }

    /**
     * Case-insensitive: "Warning" becomes "warning" and yields WARN, while null, an empty string
     * or an unknown name yields OFF, which silences the logger.
     */
    private static LEVEL parseLevel(String level) {
        String key = null;
        if (!TextUtils.isEmpty(level)) {
            key = level.toLowerCase(Locale.ROOT);
            if (levelsByName.containsKey(key)) {
                return levelsByName.get(key);
            }
        }
        return LEVEL.OFF;
    }

    /**
     * Loggers made this way log at TRACE, that is, everything.
     */
    public AndroidLogger(String name) {
        this(name, LEVEL.TRACE);
    }

    private AndroidLogger(String name, LEVEL level) {
        this.name = name;
        this.logLevel = level;
        Log.d(logTag, "Created AndroidLogger for " + name + ", " + level);
    }

    /**
     * Uses the same parsing as createLogger, so an unknown name turns logging off.
     */
    public void setLevel(String levelName) {
        logLevel = parseLevel(levelName);
    }

    @Override
    public boolean isTraceEnabled() {
        return logLevel.includes(LEVEL.TRACE);
    }

    /**
     * TRACE is logged as verbose in logcat.
     */
    @Override
    public void trace(String message) {
        // Each level method checks its level first, so nothing is formatted, sent to logcat or
        // written when the level is off.
        if (logLevel.includes(LEVEL.TRACE)) {
            Log.v(name, message);
            writeRecord(LEVEL.TRACE, message);
        }
    }

    @Override
    public void trace(String format, Object arg) {
        if (logLevel.includes(LEVEL.TRACE)) {
            // The one-argument form goes through the two-argument formatter with a null second
            // argument; placeholders are filled in order, so "x={}" with 5 gives "x=5".
            String msg = formatMessage(format, arg, null);
            Log.v(name, msg);
            writeRecord(LEVEL.TRACE, msg);
        }
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        if (logLevel.includes(LEVEL.TRACE)) {
            String msg = formatMessage(format, arg1, arg2);
            Log.v(name, msg);
            writeRecord(LEVEL.TRACE, msg);
        }
    }

    @Override
    public void trace(String format, Object[] argArray) {
        if (logLevel.includes(LEVEL.TRACE)) {
            String msg = formatMessage(format, argArray);
            Log.v(name, msg);
            writeRecord(LEVEL.TRACE, msg);
        }
    }

    @Override
    public void trace(String msg, Throwable t) {
        if (logLevel.includes(LEVEL.TRACE)) {
            Log.v(name, msg, t);
            writeRecord(LEVEL.TRACE, msg, t);
        }
    }

    /**
     * Fills {} placeholders from the array in order, using slf4j's MessageFormatter.
     */
    private String formatMessage(String msg, Object[] argArray) {
        return MessageFormatter.arrayFormat(msg, argArray).getMessage();
    }

    private String formatMessage(String format, Object arg1, Object arg2) {
        return MessageFormatter.format(format, arg1, arg2).getMessage();
    }

    @Override
    public boolean isDebugEnabled() {
        return logLevel.includes(LEVEL.DEBUG);
    }

    @Override
    public void debug(String message) {
        if (logLevel.includes(LEVEL.DEBUG)) {
            Log.d(name, message);
            writeRecord(LEVEL.DEBUG, message);
        }
    }

    @Override
    public void debug(String format, Object arg) {
        if (logLevel.includes(LEVEL.DEBUG)) {
            String msg = formatMessage(format, arg, null);
            Log.d(name, msg);
            writeRecord(LEVEL.DEBUG, msg);
        }
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        if (logLevel.includes(LEVEL.DEBUG)) {
            String msg = formatMessage(format, arg1, arg2);
            Log.d(name, msg);
            writeRecord(LEVEL.DEBUG, msg);
        }
    }

    @Override
    public void debug(String format, Object[] argArray) {
        if (logLevel.includes(LEVEL.DEBUG)) {
            String msg = formatMessage(format, argArray);
            Log.d(name, msg);
            writeRecord(LEVEL.DEBUG, msg);
        }
    }

    @Override
    public void debug(String msg, Throwable t) {
        if (logLevel.includes(LEVEL.DEBUG)) {
            Log.d(name, msg, t);
            writeRecord(LEVEL.DEBUG, msg, t);
        }
    }

    @Override
    public void warn(String msg) {
        if (logLevel.includes(LEVEL.WARN)) {
            Log.w(name, msg);
            writeRecord(LEVEL.WARN, msg);
        }
    }

    @Override
    public void warn(String format, Object arg) {
        if (logLevel.includes(LEVEL.WARN)) {
            String msg = formatMessage(format, arg, null);
            Log.w(name, msg);
            writeRecord(LEVEL.WARN, msg);
        }
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        if (logLevel.includes(LEVEL.WARN)) {
            String msg = formatMessage(format, arg1, arg2);
            Log.w(name, msg);
            writeRecord(LEVEL.WARN, msg);
        }
    }

    @Override
    public void warn(String format, Object[] argArray) {
        if (logLevel.includes(LEVEL.WARN)) {
            String msg = formatMessage(format, argArray);
            Log.w(name, msg);
            writeRecord(LEVEL.WARN, msg);
        }
    }

    @Override
    public void warn(String msg, Throwable t) {
        if (logLevel.includes(LEVEL.WARN)) {
            Log.w(name, msg, t);
            writeRecord(LEVEL.WARN, msg, t);
        }
    }

    @Override
    public boolean isWarnEnabled() {
        return logLevel.includes(LEVEL.WARN);
    }

    @Override
    public boolean isInfoEnabled() {
        return logLevel.includes(LEVEL.INFO);
    }

    @Override
    public boolean isErrorEnabled() {
        return logLevel.includes(LEVEL.ERROR);
    }

    @Override
    public void error(String msg, Object arg) {
        if (logLevel.includes(LEVEL.ERROR)) {
            String message = formatMessage(msg, arg, null);
            Log.e(name, message);
            writeRecord(LEVEL.ERROR, message);
        }
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        if (logLevel.includes(LEVEL.ERROR)) {
            String msg = formatMessage(format, arg1, arg2);
            Log.e(name, msg);
            writeRecord(LEVEL.ERROR, msg);
        }
    }

    @Override
    public void error(String format, Object[] argArray) {
        if (logLevel.includes(LEVEL.ERROR)) {
            String msg = formatMessage(format, argArray);
            Log.e(name, msg);
            writeRecord(LEVEL.ERROR, msg);
        }
    }

    @Override
    public void error(String msg, Throwable t) {
        if (logLevel.includes(LEVEL.ERROR)) {
            Log.e(name, msg, t);
            writeRecord(LEVEL.ERROR, msg, t);
        }
    }

    /**
     * Writes one record to the shared file under LOCK, opening the file on demand; if it still
     * can't be opened the record stays only in logcat, which the caller has already written.
     */
    private void writeRecord(LEVEL level, String msg, Throwable throwable) {
        synchronized (LOCK) {
            if (writer == null) {
                openLogFile();
                if (writer == null) {
                    return;
                }
            }
            try {
                // Rotation happens before counting the new record. With a limit of 100, the record
                // that finds 100 lines counted writes a note into the old file, reopens through
                // the manager, and is then written to the file it returns.
                if (linesWritten >= maxLinesPerFile) {
                    writer.write(String.format(Locale.GERMAN, "%s %s Max written lines reached. Will create new logfile.",
                        System.currentTimeMillis(), LEVEL.INFO));
                    rotateLogFile();
                    if (writer == null) {
                        return;
                    }
                }
                // A plain record counts as one line.
                linesWritten++;
                if (throwable == null) {
                    writer.write(String.format(Locale.GERMAN, "%s %s %s %s", System.currentTimeMillis(), level, name,
                        msg));
                } else {
                    if (throwable != null) {
                        // Only records with a throwable update lastErrorHash.
                        lastErrorHash = throwable.hashCode();
                    }
                    writer.write(String.format(Locale.GERMAN, "%s %s %s %s\n%s", System.currentTimeMillis(), level,
                        name, msg, Log.getStackTraceString(throwable)));
                    // Together with the increment above, a record with a stack trace counts as 11
                    // lines toward the limit, however long the trace really is.
                    linesWritten += 10;
                }
                // Each record ends with the platform line separator, while the stack trace follows
                // the message after a plain \n.
                writer.newLine();
            } catch (IOException e) {
                // On a write failure the file is closed and the record lost; the next record tries
                // to reopen it.
                closeLogFile();
            }
        }
    }

    private void writeRecord(LEVEL level, String message) {
        writeRecord(level, message, null);
    }

    /**
     * Used by AndroidLoggerFactory; the level string is parsed as in setLevel, so a null level
     * gives an OFF logger.
     */
    @SuppressLint("DefaultLocale")
    public static org.slf4j.Logger createLogger(String category, String level) {
        return new AndroidLogger(category, parseLevel(level));
    }

    @Override
    public void error(String message) {
        if (logLevel.includes(LEVEL.ERROR)) {
            Log.e(name, message);
            writeRecord(LEVEL.ERROR, message);
        }
    }

    @Override
    public void info(String format, Object arg) {
        if (logLevel.includes(LEVEL.INFO)) {
            String msg = formatMessage(format, arg, null);
            Log.i(name, msg);
            writeRecord(LEVEL.INFO, msg);
        }
    }

    @Override
    public void info(String format, Object[] argArray) {
        if (logLevel.includes(LEVEL.INFO)) {
            String msg = formatMessage(format, argArray);
            Log.i(name, msg);
            writeRecord(LEVEL.INFO, msg);
        }
    }

    @Override
    public void info(String msg) {
        if (logLevel.includes(LEVEL.INFO)) {
            Log.i(name, msg);
            writeRecord(LEVEL.INFO, msg);
        }
    }

    @Override
    public void info(String msg, Throwable t) {
        if (logLevel.includes(LEVEL.INFO)) {
            Log.i(name, msg, t);
            writeRecord(LEVEL.INFO, msg, t);
        }
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        if (logLevel.includes(LEVEL.INFO)) {
            String msg = formatMessage(format, arg1, arg2);
            Log.i(name, msg);
            writeRecord(LEVEL.INFO, msg);
        }
    }
}
