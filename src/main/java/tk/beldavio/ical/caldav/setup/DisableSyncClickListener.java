/*
 * Click listener that sets the pull-to-refresh CalDAV info preference to false, using the context
 * of the given OneCaldavFragment.
 */
package tk.beldavio.ical.caldav.setup;

import android.view.View;

import tk.beldavio.ical.model.PreferenceStore;

class DisableSyncClickListener implements View.OnClickListener {
    final OneCaldavFragment fragment;

    DisableSyncClickListener(OneCaldavFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        PreferenceStore store;
        store = PreferenceStore.getInstance(fragment.getContext());
        store.setShowPullToRefreshCalDAVInfo(false);
    }
}
