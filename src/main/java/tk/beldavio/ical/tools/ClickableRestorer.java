/*
 * Runnable that makes the stored view clickable again when it runs, undoing a temporary disable.
 */
package tk.beldavio.ical.tools;

import android.view.View;

class ClickableRestorer implements Runnable {
    final View view;

    ClickableRestorer(View pView) {
        view = pView;
    }

    @Override
    public void run() {
        view.setClickable(true);
    }
}
