/*
 * Listing task for a WebDAV URL that, once the listing finishes, opens a chooser over the listed
 * entries with a URL selection listener.
 */
package tk.beldavio.ical.tools.dialog;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.net.URL;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.tasks.SdCardSearchTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.views.io.InternetFavoriteView;

class UrlListingTask extends SdCardSearchTask<WebdavFile> {
    final URL url;
    final InternetFavoriteView view;
    final Context context;

    UrlListingTask(Fragment fragment, LoadingPanelView loadingPanelView, Context context, URL url, InternetFavoriteView view) {
        super(fragment, loadingPanelView);
        this.context = context;
        this.url = url;
        this.view = view;
    }

    @Override
    protected void onResult(List<WebdavFile> list, WebdavFile child) {
        DialogFactory.createCredentialChooser(context, list, FileChooserLauncher.createUrlCallback(url, view));
    }
}
