/*
 * Turns added progress into whole percentages of a set total and notifies the callback only when
 * the percentage rises; finish always reports 100.
 */
package tk.beldavio.ical.processor;

public class ProgressTracker {
	private ProgressCallback listener;

	private long total = 0;
	private long processed = 0;

	private int lastReported = 0;

	public ProgressTracker(ProgressCallback listener) {
		this.listener = listener;
	}

	public void addProgress(long progress) {
		if (listener != null) {
			this.processed += progress;
			// setTotal must be called first; for example, total 200 and processed 3 give 1.5,
			// which truncates to 1 and is reported once.
			int currentReported = (int) (100f / total * processed);
			if (currentReported > lastReported) {
				lastReported = currentReported;
				listener.onProgress(lastReported);
			}
		}
	}

	public void setTotal(long newTotal) {
		this.total = newTotal;
	}

	public void increment() {
		addProgress(1);
	}

	public void finish() {
		if (listener != null) {
			listener.onProgress(100);
		}
	}
}
