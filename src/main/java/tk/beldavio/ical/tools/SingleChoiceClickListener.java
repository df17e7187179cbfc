/*
 * Reports the chosen charset name to the callback. Index 0, and any negative which such as a
 * button constant, report null instead of an entry, so the first list entry never comes through as
 * a name.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

class SingleChoiceClickListener implements DialogInterface.OnClickListener {
    final DialogFactory.CharsetCallback callback;
    final CharSequence[] items;

    SingleChoiceClickListener(DialogFactory.CharsetCallback callback, CharSequence[] items) {
        this.callback = callback;
        this.items = items;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (which > 0) {
            callback.onCharsetSelected(items[which].toString());
        } else {
            callback.onCharsetSelected(null);
        }
    }
}
