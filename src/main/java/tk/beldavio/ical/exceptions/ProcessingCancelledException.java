/*
 * A cause-less ResourceException that renders the error_processing_cancelled string resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.R;

public class ProcessingCancelledException extends ResourceException {
    public ProcessingCancelledException() {
        super(R.string.error_processing_cancelled);
    }
}
