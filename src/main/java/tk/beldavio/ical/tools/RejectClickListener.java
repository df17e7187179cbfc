/*
 * Dialog button listener that records REJECT in the given result holder, whichever button fired
 * it.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

import tk.beldavio.android.utils.UIUserInteraction;

class RejectClickListener implements DialogInterface.OnClickListener
{
    final UIUserInteraction.ResultHolder callback;

    RejectClickListener(UIUserInteraction.ResultHolder callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        callback.setResult(UIUserInteraction.RESULT.REJECT);
    }
}
