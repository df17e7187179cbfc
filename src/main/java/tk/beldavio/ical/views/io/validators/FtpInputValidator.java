package tk.beldavio.ical.views.io.validators;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.icalimportexport.R;

public class FtpInputValidator extends AuthInputValidator {

    public FtpInputValidator(final Context context, final EditText nameView,
            final EditText pathTextView, final CheckBox authCheckBox,
            final EditText usernameField, final EditText passwordField,
            final Spinner typeSpinner) {
        super(context, nameView, pathTextView, authCheckBox, usernameField, passwordField, typeSpinner);
    }

    @Override
    protected CredentialInputAdapter buildAuthAdapter(final String type, final String path, final String filename,
            final boolean export, final boolean auth, final String username,
            final String password, final boolean auto) {
        // An empty or null path, which encodeSpaces returns for an empty field, fails here and
        // puts an error on the name field; MATCH_ALL itself fails only when the string holds a
        // line terminator.
        if (!TextUtils.isEmpty(path) && AuthInputValidator.MATCH_ALL.matcher("http://" + path)
                .matches()) {
            // A missing name is an error only when exporting without the auto flag; an import with
            // no name falls through to the type-plus-path branch.
            if (TextUtils.isEmpty(filename) && !auto) {
                if (export) {
                    this.showPathError(R.string.url_validators_wrong_filename);
                    return null;
                }
            }
            if (auto && TextUtils.isEmpty(filename)) {
                return new CredentialInputAdapter(new Resource(Uri.parse(type + path)),
                        username, password, TYPE.FTP);
            } else {
                String fullPath;
                // Both earlier checks guarantee that filename is non-empty here, so equals cannot
                // be called on null; the "[autotimestamp]" placeholder from resolveFileName skips
                // the pattern check.
                if (export) {
                    fullPath = path + filename;
                    if (!filename.equals("[autotimestamp]") &&
                            !AuthInputValidator.MATCH_ALL.matcher("http://" + fullPath).matches()) {
                        this.showPathError(R.string.url_validators_wrong_filename);
                        return null;
                    } else {
                        return new CredentialInputAdapter(new Resource(
                                Uri.parse(type + fullPath)), username,
                                password, TYPE.FTP);
                    }
                } else {
                    fullPath = type + path;
                    return new CredentialInputAdapter(new Resource(Uri.parse(fullPath)), username, password, TYPE.FTP);
                }
            }
        } else {
            this.showNameError(R.string.url_validators_wrong_path);
            return null;
        }
    }
}
