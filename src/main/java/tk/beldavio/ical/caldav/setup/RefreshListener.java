/*
 * Swipe-to-refresh handler for OneCaldavFragment that starts a user-requested sync job for the
 * fragment's account.
 */
package tk.beldavio.ical.caldav.setup;

import android.support.v4.widget.SwipeRefreshLayout;

import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.services.jobservice.Who;

class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final OneCaldavFragment fragment;

    RefreshListener(OneCaldavFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        if (fragment.account != null) {
            Who who = JobService.whoFromAccount(fragment.getContext(), fragment.account);
            JobService.startJobFromUser("OneCaldav", fragment.getContext(), who, true);
        } else {
            // With no account no job is started, so the refresh spinner is stopped here; otherwise
            // it would keep spinning.
            fragment.refreshLayout.setRefreshing(false);
        }
    }
}
