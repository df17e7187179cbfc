/*
 * Orders files by last-modified time, oldest first.
 */
package tk.beldavio.ical.tools;

import java.io.File;
import java.util.Comparator;

class FileAgeComparator implements Comparator<File> {

    final LogsExportTask task;

    FileAgeComparator(LogsExportTask pOuterClass) {
        this.task = pOuterClass;
    }

    @Override
    public int compare(File menu1, File menu2) {
        // The difference is reduced to -1, 0 or 1 instead of being cast to int, which could
        // overflow for timestamps far apart.
        long myDiff = menu1.lastModified() - menu2.lastModified();
        if (myDiff == 0) {
            return 0;
        } else {
            return myDiff < 0 ? -1 : 1 ;
        }
    }

}
