package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.R;

/**
 * Exception to use, when the file write permission was not granted.
 */
public class NoFileWritePermission extends ResourceException {
    /**
     * getErrorMessage returns the resource text for this without checking the storage permission.
     */
    public NoFileWritePermission() {
        super(R.string.error_no_write_permission);
    }
}
