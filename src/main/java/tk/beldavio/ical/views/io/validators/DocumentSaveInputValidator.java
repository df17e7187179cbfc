/*
 * Builds a DOCUMENT_SAVE adapter without credentials from a folder location and a file name. A
 * missing folder is reported in a toast. A missing name is reported on the path field unless the
 * auto flag allows it, in which case the folder location alone is parsed.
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

public class DocumentSaveInputValidator extends InputValidator {

    public DocumentSaveInputValidator(final Context context, final EditText nameView,
            final EditText pathTextView) {
        super(context, nameView, pathTextView);
    }

    @Override
    public CredentialInputAdapter buildAdapter(String path,
            String fileName, final boolean export,
            final boolean auto) {
        if (TextUtils.isEmpty(path)) {
            this.showToast(R.string.url_validators_file_export_no_folder_selected);
            return null;
        } else {

            String filename;
            // This class is not single-file, so when exporting, createAdapter has already ended
            // the path with '/'; "dir/" plus "a.ics" therefore parses as "dir/a.ics".
            if (TextUtils.isEmpty(fileName)) {
                if (!auto) {
                    this.showPathError(R.string.url_validators_wrong_filename);
                    return null;
                } else {
                    filename = "";
                }
            } else {
                filename = fileName;
            }
            CredentialInputAdapter adapter = new CredentialInputAdapter(new Resource(Uri.parse(path + filename)), null,
                    null, TYPE.DOCUMENT_SAVE);

            return adapter;
        }
    }
}
