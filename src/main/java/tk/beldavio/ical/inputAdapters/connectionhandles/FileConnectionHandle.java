/*
 * Reads, writes, deletes and checks a local file using plain java.io streams. The path is rebuilt
 * from the resource's host and URL-decoded path. The dialog browses from that same file.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileItem;
import tk.beldavio.ical.tools.dialog.LocalFile;

public class FileConnectionHandle extends ConnectionHandle {

    public FileConnectionHandle(Resource resource) {
        super(resource);
    }

    private String getFilePath() {
        // For example, a null host and the path "/sdcard/cal%20a.ics" give "//sdcard/cal a.ics".
        // URLDecoder also turns "+" into a space.
        return ("/" + (getResource().getHost() != null ? getResource().getHost() : "") + "/" + URLDecoder.decode(getResource().getPath()));
    }

    @Override
    public boolean isWritable(Context context) throws IOException {
        final File file = new File(getFilePath());
        final boolean existed = file.exists();
        // A missing file is created only to test write permission and is removed again afterwards,
        // leaving the file system as it was. If creation throws, the IOException propagates.
        if (!existed) {
            file.createNewFile();
        }
        final boolean canWrite = file.canWrite();
        if (!existed && file.exists()) {
            file.delete();
        }

        return canWrite;
    }

    @Override
    protected InputStream createInputStream(Context context) throws FileNotFoundException {
        return new FileInputStream(getFilePath());
    }

    @Override
    protected OutputStream createOutputStream(Context context) throws FileNotFoundException {
        return new FileOutputStream(getFilePath());
    }

    @Override
    public boolean delete2(Context context) {
        return new File(getFilePath()).delete();
    }

    @Override
    public boolean exists2(Context context) {
        return new File(getFilePath()).exists();
    }

    @Override
    public FileItem createDialog(Context context) {
        return new LocalFile(new File(getFilePath()));
    }
}
