/*
 * Reads and writes the resource's Uri through the content resolver, as used with documents picked
 * through the Storage Access Framework. Static helpers build the intent for opening a document,
 * creating one or picking a directory tree. They also check, once per type, whether any activity
 * can handle that intent. Writability is always reported as true and deletion always as false.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileItem;

public class DocumentConnectionHandle extends ConnectionHandle {

    /**
     * Indexed by DOCUMENT_TYPE ordinal. null means the type has not been checked yet, and an
     * answer is kept for the life of the process.
     */
    private static final Boolean[] resolutionCache = new Boolean[DOCUMENT_TYPE.values().length];

    public enum DOCUMENT_TYPE {
        OPEN, CREATE, OPEN_TREE
    }

    public DocumentConnectionHandle(Resource resource) {
        super(resource);
    }

    /**
     * OPEN_TREE gets no category or type. CREATE and OPEN ask for openable documents of any MIME
     * type.
     */
    public static Intent createIntent(DOCUMENT_TYPE opentree) {
        Intent intent;
        if (opentree == DOCUMENT_TYPE.OPEN_TREE) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        } else if (opentree == DOCUMENT_TYPE.CREATE) {
            intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
        }

        return intent;
    }

    @Override
    protected InputStream createInputStream(Context context) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(getResource().getUri());
    }

    @Override
    protected OutputStream createOutputStream(Context context) throws FileNotFoundException {
        return context.getContentResolver().openOutputStream(getResource().getUri());
    }

    @Override
    public FileItem createDialog(Context context) {
        return null;
    }

    @Override
    public boolean isWritable(Context context) {
        return true;
    }

    @Override
    public boolean delete2(Context context) {
        return false;
    }

    @Override
    public boolean exists2(Context context) {
        InputStream inputStream = null;
        try {
            inputStream = createInputStream(context);
            // A document counts as existing only if it opens and yields at least one byte. An
            // empty document therefore reports false, as does any exception.
            return inputStream.read() > -1;
        } catch (Exception e) {
            return false;
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
    }

    public static boolean isAvailable(Context context, DOCUMENT_TYPE createdocument) {
        if (resolutionCache[createdocument.ordinal()] != null) {
            return resolutionCache[createdocument.ordinal()];
        }

        // resolveActivity returns null when no installed activity handles the intent. The answer
        // from the first Context is cached and reused for all later calls.
        resolutionCache[createdocument.ordinal()] = createIntent(createdocument).resolveActivity(context.getPackageManager()) != null;
        return resolutionCache[createdocument.ordinal()];
    }
}
