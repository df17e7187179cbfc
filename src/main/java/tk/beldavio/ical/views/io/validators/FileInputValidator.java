/*
 * Builds FILE adapters from local paths for both import and export. Import takes the path as it
 * is. Export joins the folder and the file name, checks that the name is a plain last path
 * element, and converts the result to a file Uri. Failures appear as toasts or path-field errors,
 * and null is returned.
 */
package tk.beldavio.ical.views.io.validators;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;

import java.io.File;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.icalimportexport.R;

public class FileInputValidator extends InputValidator {
    public FileInputValidator(final Context context, final EditText nameView,
                              final EditText pathTextView) {
        super(context, nameView, pathTextView);
    }

    private Uri toFileUri(final String path) {
        String asciiPath;
        if (path.contains("#")) {
            asciiPath = path.replace("#", "%23");
        } else {
            asciiPath = path;
        }
        if (asciiPath.startsWith("//")) {
            return Uri.parse("file:" + asciiPath);
        } else if (asciiPath.startsWith("/")) {
            return Uri.parse("file:/" + asciiPath);
        } else {
            return Uri.parse("file://" + asciiPath);
        }
    }

    @Override
    protected CredentialInputAdapter buildAdapter(final String path, final String fileName, final boolean export, final boolean auto) {
        if (!export) {
            if (TextUtils.isEmpty(path)) {
                this.showToast(R.string.url_validators_file_import_no_file_selected);
                return null;
            } else {
                CredentialInputAdapter adapter = new CredentialInputAdapter(new Resource(this.toFileUri(path)), null, null, TYPE.FILE);
                return adapter;
            }
        } else {
            if (TextUtils.isEmpty(path)) {
                this.showToast(R.string.url_validators_file_export_no_folder_selected);
                return null;
            } else if (TextUtils.isEmpty(fileName) && !auto) {
                this.showPathError(R.string.url_validators_file_export_no_file_name);
                return null;
            } else if (auto && TextUtils.isEmpty(fileName)) {
                CredentialInputAdapter adapter = new CredentialInputAdapter(new Resource(this.toFileUri(path)), null,
                        null, TYPE.FILE);
                return adapter;
            } else {
                String target = path + fileName;

                // Forces an absolute path so that File parses it from the root; toFileUri then
                // takes its single-slash branch.
                if (!path.startsWith("/")) {
                    target = "/" + target;
                }

                // For example, folder "/sdcard/cal/" with the name "a.ics" passes, while the name
                // "sub/a.ics" has the last element "a.ics" and is rejected.
                final File file = new File(target);

                // the given file name must be the last element of the resulting path
                if (!file.getName().equals(fileName)) {
                    this.showPathError(R.string.url_validators_file_export_invalid_filename);
                    return null;
                } else {
                    CredentialInputAdapter adapter = new CredentialInputAdapter(new Resource(this.toFileUri(target)),
                            null, null, TYPE.FILE);
                    return adapter;
                }
            }
        }
    }

}
