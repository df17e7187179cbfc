/*
 * Forwards a dialog click to the wrapped listener with which replaced by 0, so the delegate cannot
 * tell which button or item was used.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

class ZeroIndexClickListener implements DialogInterface.OnClickListener
{
    final DialogInterface.OnClickListener listener;

    ZeroIndexClickListener(DialogInterface.OnClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        listener.onClick(dialog, 0);
    }
}
