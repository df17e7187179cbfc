/*
 * Sort order for chooser entries: directories first, then supported files, then the rest, with
 * ties broken by lower-cased name.
 */
package tk.beldavio.ical.tools.dialog;

import java.util.Comparator;

public class FileEntryComparator implements Comparator<FileItem> {

    @Override
    public int compare(FileItem lhs, FileItem rhs) {
        if (lhs.isDirectory() && !rhs.isDirectory()) {
            return -1;
        } else if (rhs.isDirectory() && !lhs.isDirectory()) {
            return 1;
        } else if (lhs.isSupportedFile() && !rhs.isSupportedFile()) {
            return -1;
        } else if (!lhs.isSupportedFile() && rhs.isSupportedFile()) {
            return 1;
        } else {
            // Example: "b.ics" and "A.ics", both supported, compare as "a.ics" against "b.ics", so
            // A.ics sorts first.
            return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
        }
    }
}
