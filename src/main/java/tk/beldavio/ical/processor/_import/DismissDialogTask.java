package tk.beldavio.ical.processor._import;

import android.app.Dialog;

/**
 * Posted after the wait ends, including on timeout, so a dialog that is still open gets closed.
 */
class DismissDialogTask implements Runnable {
    final Dialog[] dialogs;

    DismissDialogTask(Dialog[] dialogs) {
        this.dialogs = dialogs;
    }

    @Override
    public void run() {
        try {
            if (dialogs[0].isShowing()) {
                dialogs[0].dismiss();
            }
        } catch (Exception e) {
            // ignored, the dialog may be missing or already gone
        }
    }
}
