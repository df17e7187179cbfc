/*
 * A cause-less ResourceException that renders the error_directory_creation_failed string resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.R;

public class DirectoryCreationFailedException extends ResourceException {
    public DirectoryCreationFailedException() {
        super(R.string.error_directory_creation_failed);
    }
}
