/*
 * Dialog button handler that hides the soft keyboard for an input field and then reports
 * cancellation through the given callback.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;
import android.widget.EditText;

import app.util.ViewUtils;

class ClearAndCancelListener implements DialogInterface.OnClickListener {

    final EditText input;
    final DialogFactory.InputCallback cancelCallback;

    ClearAndCancelListener(EditText pInput, DialogFactory.InputCallback pCancelCallback) {
        input = pInput;
        cancelCallback = pCancelCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The keyboard is hidden before the callback runs, so the callback sees the input already
        // being dismissed.
        ViewUtils.hideKeyboardDelayed(input);
        cancelCallback.onCancel();
    }

}
