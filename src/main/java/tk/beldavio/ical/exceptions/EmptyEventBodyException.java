/*
 * Wraps any cause in a ResourceException bound to the error_empty_event_body string resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.R;

public class EmptyEventBodyException extends ResourceException {
    public EmptyEventBodyException(Throwable cause) {
        super(R.string.error_empty_event_body, cause);
    }
}
