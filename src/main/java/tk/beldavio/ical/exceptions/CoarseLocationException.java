/*
 * A ResourceException whose resource depends on the flag: error_coarse_location_show_remove when
 * true, otherwise error_coarse_location.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.R;

public class CoarseLocationException extends ResourceException {
    public CoarseLocationException(boolean showRemovePossibility) {
        super(showRemovePossibility ? R.string.error_coarse_location_show_remove : R.string.error_coarse_location);
    }
}
