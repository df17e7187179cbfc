/*
 * On any click, sets the first slot of the shared one-element result array to -1, a value that
 * differs from the 0 written by ClearLongResultListener.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

class UnsetLongResultListener implements DialogInterface.OnClickListener {
    final long[] result;

    UnsetLongResultListener(long[] result) {
        this.result = result;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        result[0] = -1;
    }
}
