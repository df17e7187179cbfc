/*
 * A multiline AppCompat edit text that can force a chosen IME action onto the keyboard. It also
 * passes enabled and visibility changes to its parent, as CallbackEditText does.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class EditTextMultiline extends AppCompatEditText {
    /**
     * 0 means no override; CoolEditText sets this to the "next" action.
     */
    private int imeActions = 0;

    public EditTextMultiline(Context context) {
        super(context);

    }

    public EditTextMultiline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditTextMultiline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // Only the low byte of imeOptions holds the action; this replaces it only when it shares
        // bits with the configured action, then clears the no-enter-action flag that multiline
        // fields usually get. Example: current action done (6) and configured next (5) share bit
        // 4, so the XOR clears 6 and the OR sets 5. An unspecified action of 0 is left alone.
        if (imeActions != 0) {
            // Replace the current IME action and keep the action key despite multi-line input
            int imeActions = outAttrs.imeOptions & 0xff;
            if ((imeActions & this.imeActions) != 0) {
                outAttrs.imeOptions ^= imeActions;
                outAttrs.imeOptions |= this.imeActions;
            }
            if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
                outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            }
        }
        return inputConnection;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The constructor calls this before the view has a parent.
        if (getParent() != null) {
            ((View) getParent()).setEnabled(enabled);
        }
    }

    /**
     * Read in onCreateInputConnection, so a change reaches the keyboard when the next input
     * connection is created.
     */
    public void setImeActions(int imeActions) {
        this.imeActions = imeActions;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (getParent() != null) {
            ((View) getParent()).setVisibility(visibility);
        }
    }
}
