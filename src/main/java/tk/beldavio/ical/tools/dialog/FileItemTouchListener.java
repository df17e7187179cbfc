/*
 * Touch-based counterpart of FileItemClickListener that offers the root choice when the finger is
 * lifted.
 */
package tk.beldavio.ical.tools.dialog;

import android.view.MotionEvent;
import android.view.View;

class FileItemTouchListener implements View.OnTouchListener {
    final FileChooseDialog entryDialog;
    final FileItem[] roots;

    FileItemTouchListener(FileChooseDialog entryDialog, FileItem[] root) {
        this.entryDialog = entryDialog;
        this.roots = root;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch event is consumed by returning true, so the view's normal click handling
        // never runs; only ACTION_UP triggers chooseRoot.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            entryDialog.chooseRoot(roots);
        }
        return true;
    }
}
