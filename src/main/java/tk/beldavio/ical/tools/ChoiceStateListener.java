/*
 * Mirrors the checked state of a multi-choice dialog's items into a boolean array owned by the
 * caller, who reads it once the dialog is done.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

class ChoiceStateListener implements DialogInterface.OnMultiChoiceClickListener {

    final boolean[] checked;

    ChoiceStateListener(boolean[] pChecked) {
        this.checked = pChecked;
    }

    @Override
    public void onClick(DialogInterface pDialog, int pWhich, boolean pIsChecked) {
        // pWhich indexes the array directly, so the array needs one slot per dialog item.
        this.checked[pWhich] = pIsChecked;
    }
}
