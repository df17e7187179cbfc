/*
 * Wraps an Exception as the cause of a ResourceException showing error_incomplete_file.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.R;

public class IncompleteFileException extends ResourceException {

    public IncompleteFileException(Exception e) {
        super(R.string.error_incomplete_file, e);
    }
}
