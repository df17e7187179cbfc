/*
 * Accepts only file names that fully match LogFileManager.LOG_FILE_PATTERN as a regular
 * expression, whatever the directory.
 */
package tk.beldavio.android.utils.logging;

import java.io.File;
import java.io.FilenameFilter;

class LogFileFilter implements FilenameFilter {
    final private LogFileManager manager;

    LogFileFilter(LogFileManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean accept(File dir, String filename) {
        return filename.matches(LogFileManager.LOG_FILE_PATTERN);
    }
}
