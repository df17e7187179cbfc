/*
 * Wakes the waiting parser thread whenever the error dialog closes, counting the shared latch down
 * only while it is still above zero.
 */
package tk.beldavio.ical.processor._import;

import android.content.DialogInterface;

class ContinueDismissListener implements DialogInterface.OnDismissListener {
    final ParsingErrorDialog owner;

    ContinueDismissListener(ParsingErrorDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        if (owner.latch.getCount() > 0) {
            owner.latch.countDown();
        }
    }
}
