/*
 * Keeps a status object when any selected filter item matches it, reading the fragment's current
 * flags and items on each call.
 */
package tk.beldavio.ical.fragments.view;

import com.google.common.base.Predicate;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.processor.StatusObject;

class FilterPredicate implements Predicate<StatusObject<VEvent>> {

    final EventDisplayFragment.FilterTask filterTask;

    FilterPredicate(EventDisplayFragment.FilterTask filterTask) {
        this.filterTask = filterTask;
    }

    @Override
    public boolean apply(final StatusObject<VEvent> statusObject) {
        // Example: flags [true, false, true] with items [A, X, B] keep successful objects with
        // operation A or B and drop X-state objects; if every flag is false, nothing passes.
        for (int selectedFiltersIndex = 0; selectedFiltersIndex < filterTask.getFragment().selectedFilters.length; selectedFiltersIndex++) {
            if (filterTask.getFragment().selectedFilters[selectedFiltersIndex]) {
                if (filterTask.getFragment().filterItems[selectedFiltersIndex].matches(statusObject)) {
                    return true;
                }
            }
        }

        return false;
    }

}
