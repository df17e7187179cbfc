package tk.beldavio.ical.views.io.validators;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.icalimportexport.R;

public class EmailInputValidator extends InputValidator {
    private EditText usernameField;
    private EditText passwordField;

    public EmailInputValidator(final Context context, final EditText pathTextView,
            final EditText usernameField, final EditText passwordField) {
        // There is no name field, so createAdapter passes a null path; only the path field's text,
        // resolved as a file name, is used.
        super(context, null, pathTextView);
        this.usernameField = usernameField;
        this.passwordField = passwordField;
    }

    /**
     * Take a filename, optional username and optional password, and build a valid adapter from it.
     *
     * @param path            the path
     * @param filename         the filename
     * @param export          export or import
     * @param allowEmptyName whether the filename can be empty or not.
     * @return valid adapter or null, if the filename is empty or the adapter could not be built.
     */
    @Override
    public CredentialInputAdapter buildAdapter(final String path, final String filename,
            final boolean export,
            final boolean allowEmptyName) {
        // An empty name is rejected whatever allowEmptyName says.
        if (TextUtils.isEmpty(filename)) {
            this.showPathError(R.string.url_validators_wrong_filename);
            return null;
        }

        try {
            CredentialInputAdapter adapter = new CredentialInputAdapter(new Resource(Uri.parse("content://" + filename)),
                    this.usernameField.getText().toString(), this.passwordField
                    .getText().toString(),
                    TYPE.EMAIL);

            return adapter;
        } catch (Exception e) {
            this.showToast(R.string.url_validators_email_failed);
            return null;
        }
    }
}
