/*
 * A cause-less ResourceException bound to the error_calendar_does_not_exist string resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.R;

public class CalendarNotFoundException extends ResourceException {

    public CalendarNotFoundException() {
        super(R.string.error_calendar_does_not_exist);
    }
}
