/*
 * Carries the selection and deselection lists to the main thread, where it calls updateCounts;
 * onSelectionChanged posts it when called from another thread.
 */
package tk.beldavio.ical.fragments.view;

import java.util.List;

class UpdateCountsRunnable implements Runnable {

    final EventDisplayFragment fragment;
    /**
     * The first list is counted first in the "selected/deselected" subtitle, so the order must
     * match updateCounts.
     */
    final List events;
    final List otherEvents;

    UpdateCountsRunnable(
            EventDisplayFragment fragment,
            List events,
            List otherEvents
    ) {
        this.fragment = fragment;
        this.events = events;
        this.otherEvents = otherEvents;
    }

    @Override
    public void run() {
        fragment.updateCounts(events, otherEvents);
    }

}
