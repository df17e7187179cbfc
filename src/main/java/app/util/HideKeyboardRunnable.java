/*
 * Runnable posted by ViewUtils.hideKeyboardDelayed; it asks the input method manager to hide the
 * soft keyboard for the EditText's window with HIDE_IMPLICIT_ONLY, which leaves a keyboard the
 * user opened explicitly on screen.
 */
package app.util;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class HideKeyboardRunnable implements Runnable {
    final InputMethodManager inputMethodManager;
    final EditText editText;

    HideKeyboardRunnable(final InputMethodManager inputMethodManager,
                         final EditText editText) {
        super();
        this.inputMethodManager = inputMethodManager;
        this.editText = editText;
    }

    @Override
    public void run() {
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(),
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
