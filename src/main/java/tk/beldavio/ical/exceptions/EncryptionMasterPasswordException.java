/*
 * Wraps any cause in a ResourceException bound to the error_encryption_master string resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.R;

public class EncryptionMasterPasswordException extends ResourceException {
    public EncryptionMasterPasswordException(Throwable cause) {
        super(R.string.error_encryption_master, cause);
    }
}
