/*
 * Common parent of the missing-property errors; the subclasses here pass a string resource id that
 * is forwarded unchanged to ResourceException.
 */
package tk.beldavio.ical.exceptions.missingproperty;

import tk.beldavio.ical.exceptions.ResourceException;

public class MissingPropertyException extends ResourceException {

	public MissingPropertyException(final int resourceId) {
		super(resourceId);
	}
}
