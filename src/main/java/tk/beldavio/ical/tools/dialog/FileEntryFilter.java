/*
 * Guava predicate deciding which entries the chooser shows. The chooser's own filter, if set, must
 * accept the entry, and DIRECTORY mode drops non-directories. The entry must be readable and,
 * unless the write type is READ, also writable.
 */
package tk.beldavio.ical.tools.dialog;

import com.google.common.base.Predicate;

class FileEntryFilter implements Predicate<FileItem> {
    final FileChooseDialog entryDialog;

    FileEntryFilter(FileChooseDialog entryDialog) {
        this.entryDialog = entryDialog;
    }

    @Override
    public boolean apply(FileItem input) {
        if (entryDialog.filter != null && !entryDialog.filter.apply(input)) {
            return false;
        }

        if (entryDialog.listType == FileChooseDialog.LIST_TYPE.DIRECTORY && !input.isDirectory()) {
            return false;
        }

        return input.isReadable()
                && (FileChooseDialog.WRITE_TYPE.READ == entryDialog.writeType || input.isWritable());
    }
}
