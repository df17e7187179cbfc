/*
 * Dialog button listener that turns on device-wide automatic sync through ContentResolver,
 * whichever button was pressed.
 */
package tk.beldavio.ical.tools;

import android.content.ContentResolver;
import android.content.DialogInterface;

class SyncEnableClickListener implements DialogInterface.OnClickListener
{


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        ContentResolver.setMasterSyncAutomatically(true);
    }
}
