/*
 * Adapts a view click to a dialog click listener by calling it with a null dialog and which 0, so
 * that listener must cope with a null dialog.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;
import android.view.View;

class ViewToDialogClickAdapter implements View.OnClickListener {
    final DialogInterface.OnClickListener listener;

    ViewToDialogClickAdapter(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(final View v) {
        listener.onClick(null, 0);
    }
}
