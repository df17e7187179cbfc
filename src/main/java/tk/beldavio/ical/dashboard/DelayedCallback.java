/*
 * Runnable posted by InputFragment.runImport to hide a loading panel after a delay. Running it
 * only calls hide on the panel given at construction.
 */
package tk.beldavio.ical.dashboard;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;

/**
 * Delayed callback to hide panel after completing.
 */
class DelayedCallback implements Runnable {
    private final InputFragment fragment;
    private final LoadingPanelView loadingPanel;

    public DelayedCallback(InputFragment fragment, LoadingPanelView loadingPanel) {
        this.fragment = fragment;
        this.loadingPanel = loadingPanel;
    }

    @Override
    public void run() {
        loadingPanel.hide();
    }
}
