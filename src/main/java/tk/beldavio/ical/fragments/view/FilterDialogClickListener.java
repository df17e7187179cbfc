/*
 * Confirms the filter dialog: it adopts the edited copy of the filter flags and reruns filtering
 * on the merged status list.
 */
package tk.beldavio.ical.fragments.view;

import android.content.DialogInterface;

class FilterDialogClickListener implements DialogInterface.OnClickListener {

    final EventDisplayFragment fragment;
    final boolean[] selectedFilters;

    FilterDialogClickListener(
            EventDisplayFragment fragment,
            boolean[] selectedFilters
    ) {
        this.fragment = fragment;
        this.selectedFilters = selectedFilters;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Replacing the array makes the copy the live selection that FilterPredicate reads through
        // the fragment.
        fragment.selectedFilters = selectedFilters;
        fragment.new FilterTask().startTask(EventDisplayFragment.filteredStatusObjects);
    }

}
