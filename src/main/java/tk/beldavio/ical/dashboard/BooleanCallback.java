/*
 * Callback that takes a boolean result and returns a boolean.
 */
package tk.beldavio.ical.dashboard;

public interface BooleanCallback {
	public boolean onResult(boolean result);
}
