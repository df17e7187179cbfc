/*
 * Passes the tapped list entry to the selection callback, then dismisses the dialog. The item is
 * taken from the adapter at the clicked position and cast to FileItem, so the adapter must hold
 * only FileItem objects, or a ClassCastException is thrown.
 */
package tk.beldavio.ical.tools;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import tk.beldavio.ical.tools.dialog.FileChooseDialog;
import tk.beldavio.ical.tools.dialog.FileItem;

class FileChooseItemClickListener implements AdapterView.OnItemClickListener {
    final FileChooseDialog.SelectionListener callback;
    final AlertDialog dialog;

    FileChooseItemClickListener(FileChooseDialog.SelectionListener callback, AlertDialog dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        callback.onSelected((FileItem) parent.getAdapter().getItem(position));
        dialog.dismiss();
    }
}
