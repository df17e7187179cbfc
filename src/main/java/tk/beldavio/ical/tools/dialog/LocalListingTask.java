package tk.beldavio.ical.tools.dialog;

import android.support.v4.app.Fragment;

import java.util.List;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.tasks.SdCardSearchTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.views.io.InternetFavoriteView;

class LocalListingTask extends SdCardSearchTask<LocalFile> {
    final Fragment hostFragment;
    final InternetFavoriteView view;

    LocalListingTask(Fragment fragment, LoadingPanelView loadingPanelView, Fragment hostFragment, InternetFavoriteView view) {
        super(fragment, loadingPanelView);
        this.hostFragment = hostFragment;
        this.view = view;
    }

    @Override
    protected void onResult(List<LocalFile> list, LocalFile nullFile) {
        // The second argument is ignored; only the listed files go into the chooser, with
        // hostFragment.getContext() where other tasks pass a context.
        DialogFactory.createCredentialChooser(hostFragment.getContext(), list, FileChooserLauncher.createFileCallback(view));
    }
}
