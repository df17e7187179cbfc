package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.R;

/**
 * throw this exception, when the calendar permission to android calendar are denied
 */
public class NoCalendarPermission extends ResourceException {
    /**
     * openAppSystemSettings returns true for this type whatever the storage permission state.
     */
    public NoCalendarPermission() {
        super(R.string.error_calendar_permission);
    }
}
