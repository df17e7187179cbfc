/*
 * Two-field password entry that checks the first field's strength and that the second repeats it.
 * isPasswordValid reports only the first problem found, as an error with focus on the responsible
 * field, and getPassword returns the first field's text.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import tk.beldavio.icalimportexport.R;

public class PasswordView extends LinearLayout {
    /**
     * Matches when the text contains at least one ASCII letter; digitRegex does the same for an
     * ASCII digit.
     */
    private static String letterRegex = ".*?[a-zA-Z]+.*?";

    private static String digitRegex = ".*?[0-9]+.*?";

    private static int minPasswordLength = 6;
    private EditText password1Field;
    private EditText password2Field;

    public PasswordView(Context context) {
        super(context);
        initView();
    }

    public PasswordView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    public PasswordView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.view_password, this);
        password1Field = (EditText) findViewById(R.id.view_password_password1);
        password2Field = (EditText) findViewById(R.id.view_password_password2);
    }

    public boolean isPasswordValid() {
        String password = password1Field.getText().toString();

        // Strength is checked before matching: "abc123" passes, while "abcdef" (no digit) or
        // "ab12" (only 4 characters) fail here even if both fields are equal.
        if (!password.matches(letterRegex) ||
            !password.matches(digitRegex) ||
            password.length() < minPasswordLength) {
            password1Field.setError(getContext().getString(R.string.view_password_insufficientpassword));
            password1Field.requestFocus();
        } else if (!TextUtils.equals(password1Field.getText(), password2Field.getText())) {
            password2Field.setError(getContext().getString(R.string.view_password_nomatch));
            password2Field.requestFocus();
        } else {
            return true;
        }
        return false;
    }

    public String getPassword() {
        return password1Field.getText().toString();
    }
}
