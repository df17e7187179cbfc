/*
 * Raw-typed bridge from listing tasks to the chooser dialog. Loads and plain errors go straight to
 * the dialog, while a fatal error is reported and then also dismisses it.
 */
package tk.beldavio.ical.tools.dialog;

import java.util.List;

class ListingResultListener implements ListingCallback {
    final FileChooseDialog entryDialog;

    ListingResultListener(FileChooseDialog entryDialog) {
        this.entryDialog = entryDialog;
    }

    @Override
    public void onLoaded(FileItem parent, List children) {
        entryDialog.onLoaded(parent, children);
    }

    @Override
    public void onFatalError(Exception e) {
        entryDialog.onFatalError(e);
        entryDialog.dialog.dismiss();
    }

    @Override
    public void onError(Exception e) {
        entryDialog.onError(e);
    }
}
