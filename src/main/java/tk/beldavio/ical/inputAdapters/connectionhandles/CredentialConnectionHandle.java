/*
 * Writes to a file owned by a CredentialInputAdapter. On the first output, it has
 * FileContentProvider create a file named after the resource and registers that file with the
 * adapter. It then points this handle at that file and writes through FileConnectionHandle. The
 * handle always reports itself writable, never reports the resource as existing, and offers no
 * dialog.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import tk.beldavio.ical.FileContentProvider;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileItem;

public class CredentialConnectionHandle extends FileConnectionHandle {

    private CredentialInputAdapter adapter;
    /**
     * Keeps the original resource, because createOutputStream replaces the one held by the base
     * class with the file's Uri.
     */
    private Resource resource2;

    public CredentialConnectionHandle(CredentialInputAdapter credentialInputAdapter, Resource resource) {
        super(resource);
        adapter = credentialInputAdapter;
        resource2 = resource;
    }

    @Override
    protected OutputStream createOutputStream(Context context) throws FileNotFoundException {
        if (!adapter.hasEmail()) {
            final Pair<File, Uri> pair = FileContentProvider.createFile(context, resource2.getFileName());
            adapter.setEmailSource(pair.first, pair.second);
        }
        // After this, the base resource points at the email file, so later reads and deletes
        // through this handle also target that file.
        setResource(new Resource(Uri.fromFile(adapter.getEmailFile())));
        return super.createOutputStream(context);
    }

    @Override
    public boolean isWritable(Context context) {
        return true;
    }

    @Override
    public boolean exists2(Context context) {
        return false;
    }

    @Override
    public FileItem createDialog(Context context) {
        return null;
    }
}
