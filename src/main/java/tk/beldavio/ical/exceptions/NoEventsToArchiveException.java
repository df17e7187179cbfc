/*
 * A cause-less ResourceException that renders the error_archive_no_events string resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.R;

public class NoEventsToArchiveException extends ResourceException {
    public NoEventsToArchiveException() {
        super(R.string.error_archive_no_events);
    }
}
