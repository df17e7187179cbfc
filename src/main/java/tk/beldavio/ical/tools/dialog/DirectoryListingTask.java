/*
 * Background task that lists the children of an FTP wrapper off the UI thread and hands the parent
 * and its child list to a ListingCallback.
 */
package tk.beldavio.ical.tools.dialog;

import android.app.Activity;

import java.util.List;

import app.task.BackgroundTask;

class DirectoryListingTask extends BackgroundTask<Void, List<FtpFileWrapper>> {
    final FtpFileWrapper session;
    final ListingCallback callback;

    DirectoryListingTask(FtpFileWrapper session, Activity context, ListingCallback callback) {
        super(context);
        this.session = session;
        this.callback = callback;
    }

    /**
     * Error printing in the base task is switched off, and every listing failure goes to
     * onFatalError instead; DirectoryCreateTask reports through the non-fatal onError.
     */
    @Override
    protected boolean shouldPrintErrors() {
        return false;
    }

    @Override
    protected List<FtpFileWrapper> doInBackground(Void aVoid) {
        List<FtpFileWrapper> files = session.listChildren();
        return files;
    }


    @Override
    protected void onSuccess(List<FtpFileWrapper> result) {
        callback.onLoaded(session, result);
    }

    @Override
    protected void onError(Exception e) {
        callback.onFatalError(e);
    }
}
