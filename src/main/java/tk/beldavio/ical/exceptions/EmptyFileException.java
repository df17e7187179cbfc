/*
 * Wraps an Exception as the cause of a ResourceException showing error_empty_file.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.R;

public class EmptyFileException extends ResourceException {

    public EmptyFileException(Exception e) {
        super(R.string.error_empty_file, e);
    }
}
