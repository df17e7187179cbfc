/*
 * Compares pairs of a long and a log file by the long alone, so sorting with it puts the smallest
 * value first.
 */
package tk.beldavio.android.utils.logging;

import android.util.Pair;

import java.io.File;
import java.util.Comparator;

class LogFileComparator implements Comparator<Pair<Long, File>> {

    final private LogFileManager manager;

    LogFileComparator(LogFileManager manager) {
        this.manager = manager;
    }

    /**
     * Orders the pairs ascending by their first value.
     */
    @Override
    public int compare(Pair<Long, File> lhs, Pair<Long, File> rhs) {
        // Only the sign of the long difference is returned, as -1, 0 or 1.
        long diff = lhs.first - rhs.first;
        if (diff > 0) {
            return 1;
        } else if (diff < 0) {
            return -1;
        } else {
            return 0;
        }
    }
}
