/*
 * Hides the progress text with a fade-out; showSignal posts it three seconds after a job stops.
 */
package tk.beldavio.ical.views.progress;

import android.view.View;

class HideProgressRunnable implements Runnable {
    final ProgressRefreshLayout layout;

    HideProgressRunnable(ProgressRefreshLayout layout) {
        this.layout = layout;
    }

    @Override
    public void run() {
        layout.setTextVisibility(View.GONE);
    }
}
