/*
 * Wraps a view click listener so the dialog is dismissed first and the wrapped listener then runs
 * with the same view.
 */
package tk.beldavio.ical.tools;

import android.app.Dialog;
import android.view.View;

class DismissingClickListener implements View.OnClickListener
{
    final Dialog dialog;
    final View.OnClickListener listener;

    DismissingClickListener(Dialog dialog, View.OnClickListener listener)
    {
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public void onClick(View v)
    {
        dialog.dismiss();

        listener.onClick(v);
    }
}
