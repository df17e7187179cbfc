/*
 * A cause-less ResourceException that renders the error_invalid_adapter string resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.R;

public class InvalidAdapterException extends ResourceException {
    public InvalidAdapterException() {
        super(R.string.error_invalid_adapter);
    }
}
