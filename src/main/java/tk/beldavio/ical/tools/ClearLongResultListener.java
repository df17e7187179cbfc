/*
 * On any click, sets the first slot of the shared one-element result array to 0, the same value
 * CalendarIdResultListener stores when no calendar is selected.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

class ClearLongResultListener implements DialogInterface.OnClickListener {
    final long[] result;

    ClearLongResultListener(long[] result) {
        this.result = result;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        result[0] = 0;
    }
}
