/*
 * Signals a missing trigger duration by passing its error string resource id up to
 * MissingPropertyException.
 */
package tk.beldavio.ical.exceptions.missingproperty;

import tk.beldavio.icalimportexport.R;

public class TriggerDurationMissing extends MissingPropertyException {

	public TriggerDurationMissing() {
		super(R.string.error_trigger_duration_missing);
	}
}
