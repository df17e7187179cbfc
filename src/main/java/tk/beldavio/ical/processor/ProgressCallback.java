/*
 * Callback that receives progress as a whole percentage.
 */
package tk.beldavio.ical.processor;

public interface ProgressCallback {
	void onProgress(int percent);
}
