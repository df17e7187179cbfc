/*
 * Shared validation step for inputs that may carry credentials. It checks the optional username
 * and password, encodes spaces in the path and file name, and passes everything, with the
 * spinner's selected text, to a subclass's buildAuthAdapter. Errors appear on the offending field
 * with focus moved there, and null is returned instead of an adapter.
 */
package tk.beldavio.ical.views.io.validators;

import android.content.Context;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.regex.Pattern;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.icalimportexport.R;

/**
 * Base class for all authentication based controls (with options for username, password, type).
 */
public abstract class AuthInputValidator extends InputValidator {
    /**
     * Match all pattern.
     */
    public static final Pattern MATCH_ALL = Pattern.compile(".*");
    /**
     * When checked, username and password become mandatory and are forwarded; when unchecked, both
     * are passed on as null.
     */
    private CheckBox authCheckBox;
    private EditText usernameField;
    private EditText passwordField;
    /**
     * The text of its selected item is forwarded as the type argument, which subclasses place in
     * front of the path.
     */
    private Spinner typeSpinner;

    /**
     * Constructor.
     * 
     * @param context
     *            the context
     * @param nameField
     *            the name view.
     * @param pathTextView
     *            the path view
     * @param authCheckBox
     *            check box shown if authentication adapter should be created.
     * @param usernameField
     *            the username view
     * @param passwordField
     *            the password view.
     * @param typeSpinner
     *            type spinner
     */
    public AuthInputValidator(final Context context, final EditText nameField, final EditText pathTextView,
            final CheckBox authCheckBox,
            final EditText usernameField, final EditText passwordField, final Spinner typeSpinner) {
        super(context, nameField, pathTextView);
        this.authCheckBox = authCheckBox;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
        this.typeSpinner = typeSpinner;
    }

    /**
     * Final, so every credential-capable subclass runs these checks. The auto argument is whatever
     * the caller passed as the fourth flag, which createAdapter fills with allowEmptyFilename.
     */
    @Override
    protected final CredentialInputAdapter buildAdapter(final String path, final String filename,
            final boolean export,
            final boolean auto) {
        if (authCheckBox.isChecked()) {
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();

            // Username is checked before password, so when both are empty only the username field
            // shows an error.
            if (TextUtils.isEmpty(username)) {
                usernameField.setError(context.getString(R.string.url_validators_auth_empty_username));
                usernameField.requestFocus();
                return null;
            }
            if (TextUtils.isEmpty(password)) {
                passwordField.setError(context.getString(R.string.url_validators_auth_empty_password));
                passwordField.requestFocus();
                return null;
            }

            // The auth flag is true only on this branch. encodeSpaces turns an empty path into
            // null, which the subclasses then reject as a wrong path.
            return buildAuthAdapter(typeSpinner.getSelectedItem().toString(), encodeSpaces(path),
                    encodeSpaces(filename), export, true, username, password, auto);
        } else {
            return buildAuthAdapter(typeSpinner.getSelectedItem().toString(), encodeSpaces(path),
                    encodeSpaces(filename), export, false, null, null, auto);
        }
    }

    /**
     * Replaces each space with %20, so "my cal.ics" becomes "my%20cal.ics"; an empty or null
     * string yields null rather than an empty string.
     */
    protected String encodeSpaces(final String string) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        if (string.contains(" ")) {
            return string.replace(" ", "%20");
        } else {
            return string;
        }
    }

    protected abstract CredentialInputAdapter buildAuthAdapter(String type, String path, String filename,
            boolean export, boolean auth, String username, String password, boolean auto);
}
