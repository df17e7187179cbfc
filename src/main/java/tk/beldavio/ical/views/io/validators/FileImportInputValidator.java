/*
 * Builds a DOCUMENT adapter without credentials for importing one chosen document, parsing the
 * path text directly as a Uri. The file name, export and auto flags are ignored, and an empty path
 * shows a toast and yields null.
 */
package tk.beldavio.ical.views.io.validators;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.icalimportexport.R;

public class FileImportInputValidator extends InputValidator {

    public FileImportInputValidator(final Context context, final EditText nameView,
                              final EditText pathTextView) {

        super(context, nameView, pathTextView);
    }

    @Override
    public CredentialInputAdapter buildAdapter(final String path, final String fileName, final boolean export, final boolean auto) {
        if (TextUtils.isEmpty(path)) {
            this.showToast(R.string.url_validators_file_import_no_file_selected);
            return null;
        } else {
            CredentialInputAdapter adapter = new CredentialInputAdapter(new Resource(Uri.parse(path)), null, null, TYPE.DOCUMENT);

            return adapter;
        }
    }

    /**
     * Returning true stops createAdapter from appending '/' to the path on export, which keeps a
     * single document location intact.
     */
    @Override
    protected boolean isSingleFile() {
        return true;
    }
}
