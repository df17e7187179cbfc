package tk.beldavio.ical.tools;

import android.view.View;

/**
 * Prevents users from clicking too often on a view. If this method is called, a View will lose its clickable state for a short time. Think about delaying the
 * start of an Activity that usually is started on click.
 * 
 */
public class ClickDebouncer {

    /**
     * The time in milliseconds that a view stays unclickable.
     */
    private static final int CLICK_DELAY_MILLIS = 500;

    /**
     * Disables a views clickability temporarily.
     */
    public static void disableTemporarily(View pView) {
        if (pView == null) {
            // ignore in case of no view.
            return;
        }
        // Skipping here prevents a second restorer and leaves alone a view made unclickable
        // elsewhere.
        if (!pView.isClickable()) {
            // ignore if the view is already not clickable.
            return;
        }

        pView.setClickable(false);
        // Restores clickability 500 ms later through the view's message queue.
        pView.postDelayed(new ClickableRestorer(pView), CLICK_DELAY_MILLIS);
    }
}
