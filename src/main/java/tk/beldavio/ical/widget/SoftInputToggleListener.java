/*
 * Handles editor actions for a text field in ConfigureWidgetActivity: on the Next action it
 * toggles the soft keyboard through the activity's InputMethodManager.
 */
package tk.beldavio.ical.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class SoftInputToggleListener implements TextView.OnEditorActionListener {
    final ConfigureWidgetActivity activity;

    SoftInputToggleListener(ConfigureWidgetActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, 0);
        }
        // Returns true for every action id, so each action counts as consumed and the field's
        // default handling never runs, not only for Next.
        return true;
    }
}
