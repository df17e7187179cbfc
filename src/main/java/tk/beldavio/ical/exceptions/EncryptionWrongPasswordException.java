/*
 * A cause-less ResourceException that renders the error_encryption_wrong_password string resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.R;

public class EncryptionWrongPasswordException extends ResourceException {

    public EncryptionWrongPasswordException() {
        super(R.string.error_encryption_wrong_password);
    }
}
