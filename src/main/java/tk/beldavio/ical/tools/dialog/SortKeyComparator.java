/*
 * Groups entries by parent path first; within one parent it applies FileEntryComparator's order of
 * directories first, then supported files, then name.
 */
package tk.beldavio.ical.tools.dialog;

public class SortKeyComparator extends FileEntryComparator {

    @Override
    public int compare(FileItem lhs, FileItem rhs) {
        int result = lhs.getParentPath().compareTo(rhs.getParentPath());
        if (result == 0) {
            return super.compare(lhs, rhs);
        } else {
            return result;
        }
    }
}
