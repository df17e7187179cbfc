/*
 * Records the user's choice to go on parsing by setting the owning dialog's shared
 * continueRequested[0], which askToContinue reads after the wait.
 */
package tk.beldavio.ical.processor._import;

import android.content.DialogInterface;

class ContinueClickListener implements DialogInterface.OnClickListener {
    final ParsingErrorDialog owner;

    ContinueClickListener(ParsingErrorDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.continueRequested[0] = true;
    }
}
