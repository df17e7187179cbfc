/*
 * Callback that receives a message together with a progress value.
 */
package tk.beldavio.ical.processor;

public interface ProcessMessageListener {
	void report(String message, int progress);
}
