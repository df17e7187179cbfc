/*
 * An AppCompat edit text that passes its enabled and visibility changes on to its parent view, so
 * a wrapping container such as CoolEditText can update its own buttons to match.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;

public class CallbackEditText extends AppCompatEditText {
    public CallbackEditText(Context context) {
        super(context);
    }

    public CallbackEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CallbackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The constructor calls this before the view has a parent.
        if (getParent() != null) {
            ((View) getParent()).setEnabled(enabled);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // The parent gets the same visibility value, so hiding this field also hides its
        // container.
        if (getParent() != null) {
            ((View) getParent()).setVisibility(visibility);
        }
    }
}
