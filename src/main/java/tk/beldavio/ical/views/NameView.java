/*
 * Inflates a single name text field and exposes its content, treating empty input as no name.
 * isNameValid both checks the field and puts an error message on it when empty, so callers use it
 * as the gate before reading getName.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import tk.beldavio.icalimportexport.R;

public class NameView extends LinearLayout {
    private EditText nameField;

    public NameView(final Context context) {
        super(context);
        initView();
    }

    public NameView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    public NameView(final Context context, final AttributeSet attributeSet, final int i) {
        super(context, attributeSet, i);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_name, this);
        nameField = (EditText) findViewById(R.id.view_name_name);
    }

    public boolean isNameValid() {
        if (TextUtils.isEmpty(getName())) {
            nameField.setError(getResources().getString(R.string.view_name_error));
            return false;
        }
        return true;
    }

    public EditText getEditText() {
        return nameField;
    }

    /**
     * An empty field gives null rather than "", so callers only need a null check.
     */
    public String getName() {
        String res = nameField.getText().toString();
        if (TextUtils.isEmpty(res)) {
            return null;
        }
        return res;
    }

    /**
     * Moves the cursor to the end of the new text so further typing appends.
     */
    public void setName(final String name) {
        nameField.setText(name);
        nameField.setSelection(nameField.length());
    }
}
