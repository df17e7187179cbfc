/*
 * Click listener that does nothing. Installing it on a view makes that view clickable, so taps
 * stop there.
 */
package tk.beldavio.android.deprecatedutils.views;

import android.view.View;

class NoOpClickListener implements View.OnClickListener {
    final LoadingPanelView panel;

    NoOpClickListener(LoadingPanelView panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        // no op
    }
}
