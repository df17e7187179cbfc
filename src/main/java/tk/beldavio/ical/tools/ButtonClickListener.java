/*
 * Forwards a view click to the support email listener with the stored dialog and a fixed which of
 * 0, so a plain button can reuse that dialog callback.
 */
package tk.beldavio.ical.tools;

import android.view.View;

class ButtonClickListener implements android.view.View.OnClickListener
{
    final SupportEmailDialogListener delegate;
    final android.support.v7.app.AlertDialog dialog;

    ButtonClickListener(SupportEmailDialogListener delegate, android.support.v7.app.AlertDialog dialog)
    {
        this.delegate = delegate;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        delegate.onClick(dialog, 0);
    }
}
