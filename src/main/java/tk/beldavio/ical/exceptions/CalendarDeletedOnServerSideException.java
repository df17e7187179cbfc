/*
 * A cause-less ResourceException fixed to the syncer_calendardeleted_on_serverside string
 * resource, which is turned into text only when a Context is supplied.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.R;

public class CalendarDeletedOnServerSideException extends ResourceException {

    public CalendarDeletedOnServerSideException() {
        super(R.string.syncer_calendardeleted_on_serverside);
    }
}
