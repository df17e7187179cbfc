/*
 * Runnable posted by ViewUtils.showKeyboardDelayed; it focuses the EditText and then asks the
 * input method manager to show the soft keyboard for it with SHOW_IMPLICIT.
 */
package app.util;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class ShowKeyboardRunnable implements Runnable {
    final EditText editText;
    final InputMethodManager inputMethodManager;

    ShowKeyboardRunnable(final EditText editText,
                         final InputMethodManager inputMethodManager) {
        super();
        this.editText = editText;
        this.inputMethodManager = inputMethodManager;
    }

    @Override
    public void run() {
        editText.requestFocus();
        inputMethodManager.showSoftInput(editText,
                InputMethodManager.SHOW_IMPLICIT);
    }
}
