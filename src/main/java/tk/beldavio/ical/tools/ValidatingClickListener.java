/*
 * Confirm-button handler for a text-input dialog. The text must pass a regex check and then an
 * optional validator before it reaches the callback. After that the keyboard is hidden and the
 * dialog is dismissed. On failure the field shows the error string and the dialog stays open.
 */
package tk.beldavio.ical.tools;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import app.util.ViewUtils;

class ValidatingClickListener implements View.OnClickListener {
    final int errorMessageRes;
    final EditText input;
    final String pattern;
    final DialogFactory.InputValidator validator;
    final DialogFactory.InputCallback callback;
    final AlertDialog dialog;

    ValidatingClickListener(int errorMessageRes, EditText input,
                                   String pattern, DialogFactory.InputValidator validator,
                                   DialogFactory.InputCallback callback, AlertDialog dialog) {
        this.errorMessageRes = errorMessageRes;
        this.input = input;
        this.pattern = pattern;
        this.validator = validator;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        // An errorMessageRes of 0 turns off the regex check. matches needs the whole text to
        // match, so the pattern "[0-9]+" rejects "12a".
        if (errorMessageRes != 0 && !input.getText().toString().matches(pattern)) {
            input.setError(input.getContext().getString(errorMessageRes));
        } else {
            String text = input.getText().toString();
            // A validator rejection is only enforced when an error message exists. With
            // errorMessageRes 0, the text is accepted even if isValid returns false.
            if (validator != null && !validator.isValid(text) && errorMessageRes != 0) {
                input.setError(input.getContext().getString(errorMessageRes));
            } else {
                callback.onInput(text);
                ViewUtils.hideKeyboardDelayed(input);
                dialog.dismiss();
            }
        }
    }
}
