/*
 * Pops the fragment back stack on click, but lets the current fragment veto it: a fragment
 * implementing BooleanCallback that returns false from onResult(true) stays. Any other fragment,
 * or none, pops.
 */
package tk.beldavio.ical;

import android.view.View;

import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.dashboard.BooleanCallback;

class FragmentActionClickListener implements View.OnClickListener {

	final NavigationActivity activity;

	FragmentActionClickListener(final NavigationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		final BaseCalendarFragment currentFragment = activity.getCurrentFragment();

		if ((currentFragment instanceof BooleanCallback)
				&& (!((BooleanCallback) currentFragment).onResult(true))) {
			return;
		}

		activity.getSupportFragmentManager().popBackStack();
	}

}
