/*
 * Clears the list's selection when the deselect-all button, wired in onViewCreated only in
 * filterable mode, is clicked; the adapter must be a VEventListAdapter or the cast throws.
 */
package tk.beldavio.ical.fragments.view;

import android.view.View;

import tk.beldavio.ical.adapters.VEventListAdapter;

class DeselectAllClickListener implements View.OnClickListener {

    final EventDisplayFragment fragment;

    DeselectAllClickListener(EventDisplayFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        ((VEventListAdapter) fragment.listView.getAdapter()).clearSelection();
    }
}
