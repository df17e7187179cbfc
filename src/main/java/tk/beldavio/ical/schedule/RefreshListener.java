/*
 * Connects the swipe-to-refresh gesture to the schedule fragment, so each pull reloads its
 * schedule.
 */
package tk.beldavio.ical.schedule;

import android.support.v4.widget.SwipeRefreshLayout;

class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final ScheduleDetailFragment fragment;

    RefreshListener(final ScheduleDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        // The schedule is read from the fragment when the gesture fires, so any replacement made
        // since construction is used.
        fragment.updateSchedule(fragment.schedule);
    }
}
