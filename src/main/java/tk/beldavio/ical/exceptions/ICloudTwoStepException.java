package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.R;

/**
 * Wraps any cause in a ResourceException bound to a fixed two-step error string resource.
 */
public class ICloudTwoStepException extends ResourceException {
    public ICloudTwoStepException(Throwable cause) {
        super(R.string.error_icloud_twostep, cause);
    }
}
