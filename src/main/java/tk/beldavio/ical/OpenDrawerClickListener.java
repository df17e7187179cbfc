/*
 * On click, closes the navigation drawer and asks the activity to open the dashboard fragment
 * later, with empty arguments, container id 0 and no back-stack entry.
 */
package tk.beldavio.ical;

import android.os.Bundle;
import android.view.View;

import tk.beldavio.ical.dashboard.DashboardFragment;

class OpenDrawerClickListener implements View.OnClickListener {

	final NavigationActivity activity;

	OpenDrawerClickListener(final NavigationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		activity.drawerLayout.closeDrawer(8388611);
		activity.launchFragmentDelayed(DashboardFragment.class, new Bundle(), 0, false);
	}

}
