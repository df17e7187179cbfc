/*
 * Wraps a cause in a ResourceException that carries the CalDAV overview migration error string.
 */
package tk.beldavio.ical.tools.caldav;

import tk.beldavio.ical.exceptions.ResourceException;
import tk.beldavio.icalimportexport.R;

public class MigrationException extends ResourceException {

	public MigrationException(Throwable cause) {
		super(R.string.activity_caldavoverview_migrationerror, cause);
	}

}
