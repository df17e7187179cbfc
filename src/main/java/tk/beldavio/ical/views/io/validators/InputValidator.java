package tk.beldavio.ical.views.io.validators;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import tk.beldavio.ical.Constants;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;

/**
 * Base class for all types adapters. Is a builder for {@link CredentialInputAdapter}.
 */
public abstract class InputValidator {

    /**
     * Each createAdapter call sets this anew; while it is true, every show* helper returns without
     * showing anything.
     */
    private boolean silent = false;
    protected Context context;
    protected EditText nameField;

    protected EditText pathField;

    /**
     * Constructor.
     * 
     * @param context
     *            the context
     * @param nameField the nameField object
     * @param pathField    the path view
     */
    public InputValidator(final Context context, final EditText nameField, final EditText pathField) {
        this.context = context;
        this.nameField = nameField;
        this.pathField = pathField;
    }

    /**
     * Method which builds the adapter.
     * 
     * @param export
     *            whether the adapter shall be used for exporting.
     * @param auto
     *            whether an automatic timestamp file name is used.
     * @param allowEmptyFilename
     *            allow an empty file name.
     * @param silent
     *            don't show error messages.
     * @return valid adapter or null.
     */
    public final CredentialInputAdapter createAdapter(final boolean export, final boolean auto,
            final boolean allowEmptyFilename, final boolean silent) {
        // Stored before buildAdapter runs so that the error helpers it calls honour it.
        this.silent = silent;
        String path = null;
        // The name field's text serves as the path and the path field's text as the file name;
        // each stays null when its view is absent.
        if (this.nameField != null) {
            path = this.nameField.getText().toString();
        }
        String filename = null;

        if (this.pathField != null) {
            filename = this.resolveFileName(this.pathField.getText().toString(), export, auto);

            // One leading "/" is dropped, e.g. "/a.ics" becomes "a.ics", because the path gets its
            // own trailing slash below.
            if (!TextUtils.isEmpty(filename) && filename.startsWith("/")) {
                filename = filename.substring(1);
            }

        }
        // Folder targets on export end in "/" so subclasses can append the name directly, e.g.
        // "host/cal" becomes "host/cal/". Single-file validators keep the path as typed.
        if (export && !this.isSingleFile() && !TextUtils.isEmpty(path)) {
            if (!path.endsWith("/")) {
                path += "/";
            }
        }
        // allowEmptyFilename, not auto, goes into buildAdapter's fourth parameter, so a subclass's
        // "auto" argument holds this flag.
        return this.buildAdapter(path, filename, export, allowEmptyFilename);
    }

    protected void showNameError(final int errorString) {
        if (this.silent) {
            return;
        }
        this.showNameError(this.context.getString(errorString));
    }

    protected void showToast(final int errorString) {
        if (this.silent) {
            return;
        }
        this.showToast(this.context.getString(errorString));
    }

    /**
     * Uses nameField directly, so validators built without a name field must not reach this.
     */
    protected void showNameError(final String errorString) {
        if (this.silent) {
            return;
        }
        this.nameField.setError(errorString);
        this.nameField.requestFocus();
    }

    protected void showToast(final String errorString) {
        if (this.silent) {
            return;
        }
        Toast.makeText(this.context, errorString, Toast.LENGTH_LONG).show();
    }

    /**
     * Empty input gives null. An export with auto replaces any typed name by the "[autotimestamp]"
     * placeholder, which the subclass export checks recognise. Otherwise a name ending in one of
     * Constants.calendarExtensions is kept, and any other name gets ".ics" appended.
     */
    private String resolveFileName(final String string, final boolean export, final boolean auto) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        if (export && auto) {
            return "[autotimestamp]";
        } else {
            for (String ext : Constants.calendarExtensions) {
                if (string.endsWith(ext)) {
                    return string;
                }
            }
            return string + ".ics";
        }
    }

    protected void showPathError(final int errorString) {
        if (this.silent) {
            return;
        }
        this.showPathError(this.context.getString(errorString));
    }

    protected void showPathError(final String errorString) {
        if (this.silent) {
            return;
        }
        this.pathField.setError(errorString);
        this.pathField.requestFocus();
    }

    /**
     * Should be implemented by subclasses.
     * 
     * @param path
     *            the path
     * @param fileName
     *            the fileName
     * @param export
     *            whether the adapter shall be used for exporting.
     * @param allowEmptyName
     *            whether empty strings shall be allowed.
     * @return valid adapter or null.
     */
    protected abstract CredentialInputAdapter buildAdapter(String path, String fileName, boolean export,
            boolean allowEmptyName);

    /**
     * Subclasses return true when the path names one file, which suppresses the trailing slash in
     * createAdapter.
     */
    protected boolean isSingleFile() {
        return false;
    }

}
