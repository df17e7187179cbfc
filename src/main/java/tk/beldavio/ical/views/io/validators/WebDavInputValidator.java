/*
 * Validates WebDAV-style input and builds adapters that carry the credentials received from the
 * base class. The location is the spinner's type text joined with the path and, when exporting,
 * the file name. Unlike the FTP validator, it checks the actual type-prefixed string. The adapter
 * type comes from getAdapterType, so a subclass can reuse every check.
 */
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

/**
 * Input validator for webDAV. Subclassed by {@link WebInputValidator}.
 */
public class WebDavInputValidator extends AuthInputValidator {

    public WebDavInputValidator(final Context context, final EditText nameView,
            final EditText pathTextView, final CheckBox authCheckBox,
            final EditText usernameField, final EditText passwordField,
            final Spinner typeSpinner) {
        super(context, nameView, pathTextView, authCheckBox, usernameField, passwordField, typeSpinner);
    }

    @Override
    protected CredentialInputAdapter buildAuthAdapter(final String type, final String path, final String filename,
            final boolean export, final boolean auth, final String username,
            final String password, final boolean auto) {
        // Fails with an error on the name field for an empty or null path, or when the joined
        // string holds a line terminator, the only input MATCH_ALL rejects.
        if (!TextUtils.isEmpty(path) && AuthInputValidator.MATCH_ALL.matcher(type + path).matches()) {
            if (TextUtils.isEmpty(filename) && !auto) {
                if (export) {
                    this.showPathError(R.string.url_validators_wrong_filename);
                    return null;
                }
            }
            if (auto && TextUtils.isEmpty(filename)) {
                return new CredentialInputAdapter(new Resource(Uri.parse(type + path)), username, password,
                        this.getAdapterType());
            } else {
                String fullPath;
                if (export) {
                    fullPath = type + path + filename;
                    // filename is non-empty here because both missing-name cases returned earlier;
                    // the "[autotimestamp]" placeholder bypasses the pattern check.
                    if (!filename.equals("[autotimestamp]") &&
                            !AuthInputValidator.MATCH_ALL.matcher(fullPath).matches()) {
                        this.showPathError(R.string.url_validators_wrong_filename);
                        return null;
                    } else {
                        return new CredentialInputAdapter(new Resource(Uri.parse(fullPath)), username, password,
                                this.getAdapterType());
                    }
                } else {
                    fullPath = type + path;
                    return new CredentialInputAdapter(new Resource(Uri.parse(fullPath)), username, password,
                            this.getAdapterType());
                }
            }
        } else {
            this.showNameError(R.string.url_validators_wrong_path);
            return null;
        }
    }

    /**
     * Subclasses override this to change only the TYPE given to each adapter built above.
     */
    protected TYPE getAdapterType() {
        return TYPE.WEBDAV;
    }
}
