/*
 * Signals a missing start date by passing its error string resource id up to
 * MissingPropertyException.
 */
package tk.beldavio.ical.exceptions.missingproperty;

import tk.beldavio.icalimportexport.R;

public class DtStartMissing extends MissingPropertyException {

	public DtStartMissing() {
		super(R.string.error_missing_startdate);
	}
}
