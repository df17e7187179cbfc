/*
 * Lets a storage-framework DocumentFile take part in the chooser. Readability, type, size and date
 * answer straight from the document, children are listed synchronously, and asynchronous loading
 * is declined.
 */
package tk.beldavio.ical.tools.dialog;

import android.support.v4.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.Constants;

/**
 * FileItem adapter over a DocumentFile entry; every query is delegated to it and nothing is cached.
 */
public class WrappedFileEntry extends FileItem<WrappedFileEntry> {

    private DocumentFile entry;

    public WrappedFileEntry(DocumentFile entry) {
        this.entry = entry;
    }

    @Override
    public List<WrappedFileEntry> listChildren() {
        // An unreadable entry returns null rather than an empty list.
        if (!isReadable()) {
            return null;
        }
        List<WrappedFileEntry> result = null;
        DocumentFile[] children = entry.listFiles();
        // A null or empty child array also yields null, so callers must treat null as having no
        // children; only a non-empty array produces a list.
        if (children != null && children.length != 0) {
            result = new ArrayList<>();
            for (DocumentFile child : children) {
                result.add(new WrappedFileEntry(child));
            }
        }

        return result;
    }

    @Override
    public boolean loadChildren(ListingCallback<WrappedFileEntry> callback) {
        // Asynchronous loading is declined: the callback is not invoked and false is returned.
        return false;
    }

    @Override
    public boolean isReadable() {
        return entry.canRead();
    }

    @Override
    public boolean isWritable() {
        return entry.canWrite();
    }

    @Override
    public boolean delete() {
        return entry.delete();
    }

    @Override
    public String getPath() {
        // The path is only the document's display name, with no parent folders, so it equals
        // getName().
        return entry.getName();
    }

    @Override
    public long getLastModified() {
        return entry.lastModified();
    }

    @Override
    public long getSize() {
        return entry.length();
    }

    @Override
    public String getName() {
        return entry.getName();
    }

    @Override
    public boolean isDirectory() {
        return entry.isDirectory();
    }

    @Override
    public boolean isFile() {
        return entry.isFile();
    }

    @Override
    public boolean isSupportedFile() {
        // A directory is never a supported file, even if its name passes Constants.isCalendarFile.
        return !entry.isDirectory() && Constants.isCalendarFile(entry.getName());
    }

    @Override
    public WrappedFileEntry getParent() {
        DocumentFile parent = entry.getParentFile();
        // Each call wraps the parent in a new object; it returns null when the document reports no
        // parent.
        return parent == null ? null : new WrappedFileEntry(parent);
    }
}
