/*
 * Opens the fragment's filter dialog when the filter button, wired in onViewCreated, is clicked.
 */
package tk.beldavio.ical.fragments.view;

import android.view.View;

class FilterClickListener implements View.OnClickListener {

    final EventDisplayFragment fragment;

    FilterClickListener(EventDisplayFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        fragment.showFilterDialog();
    }

}
