/*
 * Wraps any cause in a ResourceException bound to the error_email_decoding string resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.R;

public class EmailClientDecodingException extends ResourceException {
    public EmailClientDecodingException(Throwable cause) {
        super(R.string.error_email_decoding, cause);
    }
}
