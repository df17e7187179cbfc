/*
 * Background task that creates a named folder under an FTP wrapper's path. On success it re-lists
 * that folder through the same callback, and on failure it forwards the error to that callback.
 */
package tk.beldavio.ical.tools.dialog;

import android.app.Activity;

import java.io.IOException;

import app.task.BackgroundTask;
import tk.beldavio.ical.exceptions.DirectoryCreationFailedException;

class DirectoryCreateTask extends BackgroundTask<Void, Void> {
    final String directoryName;
    final FtpFileWrapper session;
    final ListingCallback callback;

    DirectoryCreateTask(FtpFileWrapper session, Activity context, String directoryName, ListingCallback callback) {
        super(context);
        this.session = session;
        this.directoryName = directoryName;
        this.callback = callback;
    }

    @Override
    protected void onSuccess(Void result) {
        super.onSuccess(result);
        session.loadChildren(callback);
    }

    @Override
    protected Void doInBackground(Void aVoid) throws IOException, DirectoryCreationFailedException {
        // The name is concatenated onto getPath() with no separator added; a false result from
        // makeDirectory is turned into DirectoryCreationFailedException so that it reaches
        // onError.
        if (!session.client.makeDirectory(session.getPath() + directoryName)) {
            throw new DirectoryCreationFailedException();
        }

        return null;
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        callback.onError(e);
    }
}
