/*
 * Signals a missing end date by passing its error string resource id up to
 * MissingPropertyException.
 */
package tk.beldavio.ical.exceptions.missingproperty;

import tk.beldavio.icalimportexport.R;

public class DtEndMissing extends MissingPropertyException {

	public DtEndMissing() {
		super(R.string.error_missing_enddate);
	}
}
