/*
 * Wraps any cause in a ResourceException that renders the error_deferred_task_not_reattachable
 * string resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.R;

public class DeferredTaskNotReattachableException extends ResourceException {

    public DeferredTaskNotReattachableException(Throwable cause) {
        super(R.string.error_deferred_task_not_reattachable, cause);
    }

}
