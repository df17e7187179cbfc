/*
 * A cause-less ResourceException that renders the error_no_events_to_export string resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.R;

public class NoEventsToExportException extends ResourceException {
    public NoEventsToExportException() {
        super(R.string.error_no_events_to_export);
    }
}
