/*
 * Its constructor forwards every widget to WebDavInputValidator, so buildAuthAdapter runs
 * unchanged; only the type placed in each built adapter differs.
 */
package tk.beldavio.ical.views.io.validators;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE;

/**
 * Input validator for web resources. Validates like {@link WebDavInputValidator}, but with a different
 * {@link TYPE}.
 */
public class WebInputValidator extends WebDavInputValidator {
    public WebInputValidator(final Context context, final EditText nameView,
            final EditText pathTextView, final CheckBox authCheckBox,
            final EditText usernameField, final EditText passwordField,
            final Spinner typeSpinner) {
        super(context, nameView, pathTextView, authCheckBox, usernameField, passwordField, typeSpinner);
    }

    /**
     * Returning WEB means that adapters built here fail NotWebPredicate, while WebDAV adapters
     * pass it.
     */
    @Override
    protected TYPE getAdapterType() {
        return TYPE.WEB;
    }
}
