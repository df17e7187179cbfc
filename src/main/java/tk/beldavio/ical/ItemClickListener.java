/*
 * Forwards a click to the navigation activity's menu handling, using the clicked view's id as the
 * item.
 */
package tk.beldavio.ical;

import android.view.View;

class ItemClickListener implements View.OnClickListener {

	final NavigationActivity activity;

	ItemClickListener(final NavigationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		activity.handleMenuItem(v.getId());

	}

}
