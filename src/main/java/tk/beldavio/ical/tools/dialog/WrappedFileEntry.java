package tk.beldavio.ical.tools.dialog;

import a.b.f.f.a_2;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.Constants;

/**
 * FileItem adapter over an a_2 entry; every query is delegated to it and nothing is cached.
 */
public class WrappedFileEntry extends FileItem<WrappedFileEntry> {

    private a_2 entry;

    public WrappedFileEntry(a_2 entry) {
        this.entry = entry;
    }

    @Override
    public List<WrappedFileEntry> listChildren() {
        // Null is returned for unreadable entries and also for entries with no children, so
        // callers must treat null as empty.
        if (!isReadable()) {
            return null;
        }
        List<WrappedFileEntry> result = null;
        a_2[] children = entry.l();
        if (children != null && children.length != 0) {
            result = new ArrayList<>();
            for (a_2 child : children) {
                result.add(new WrappedFileEntry(child));
            }
        }

        return result;
    }

    @Override
    public boolean loadChildren(ListingCallback<WrappedFileEntry> callback) {
        // No asynchronous loading here; the callback is never invoked.
        return false;
    }

    @Override
    public boolean isReadable() {
        return entry.a();
    }

    @Override
    public boolean isWritable() {
        return entry.b();
    }

    @Override
    public boolean delete() {
        return entry.c();
    }

    @Override
    public String getPath() {
        return entry.e();
    }

    @Override
    public long getLastModified() {
        return entry.j();
    }

    @Override
    public long getSize() {
        return entry.k();
    }

    @Override
    public String getName() {
        return entry.e();
    }

    @Override
    public boolean isDirectory() {
        return entry.h();
    }

    @Override
    public boolean isFile() {
        return entry.i();
    }

    @Override
    public boolean isSupportedFile() {
        // Directories never count as supported, whatever their name.
        return !entry.h() && Constants.isCalendarFile(entry.e());
    }

    @Override
    public WrappedFileEntry getParent() {
        // A new wrapper on every call, so repeated parents are distinct objects.
        return new WrappedFileEntry(entry.f());
    }
}
