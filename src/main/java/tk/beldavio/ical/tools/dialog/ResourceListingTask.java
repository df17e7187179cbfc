/*
 * Listing task for an FTP resource. On success it disconnects the wrapper it started from and
 * opens a chooser over the listed entries; on error it only disconnects.
 */
package tk.beldavio.ical.tools.dialog;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.List;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tasks.SdCardSearchTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.views.io.InternetFavoriteView;

class ResourceListingTask extends SdCardSearchTask<FtpFileWrapper> {
    final Resource resource;
    final InternetFavoriteView view;
    final Context context;

    ResourceListingTask(Fragment fragment, LoadingPanelView loadingPanelView, Context context, Resource resource, InternetFavoriteView view) {
        super(fragment, loadingPanelView);
        this.context = context;
        this.resource = resource;
        this.view = view;
    }

    @Override
    protected void onResult(List<FtpFileWrapper> list, final FtpFileWrapper child) {
        final FtpFileWrapper listedFile = child;
        listedFile.disconnect();
        // The listener receives no tmpEntry, and the starting wrapper has already been closed just
        // above, so backing out of this chooser disconnects nothing.
        DialogFactory.createCredentialChooser(context, list, FileChooserLauncher.createResourceCallback(resource, null, view));
    }

    @Override
    protected void onErrorWithParam(Exception e, FtpFileWrapper child) {
        child.disconnect();
    }
}
