/*
 * Handles edit taps on an overview row or its header: the view is briefly disabled through
 * ClickDebouncer, then the tagged job is passed to the adapter's onEdit callback.
 */
package tk.beldavio.ical.adapters;

import android.view.View;

import tk.beldavio.ical.model.caldav.CalendarJobInfo;
import tk.beldavio.ical.tools.ClickDebouncer;

class ConnectionEditClickListener implements View.OnClickListener {
	final CalDavOverviewAdapter outer;

	ConnectionEditClickListener(final CalDavOverviewAdapter outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(final View v) {
		ClickDebouncer.disableTemporarily(v);

		this.outer.actionListener.onEdit((CalendarJobInfo) v.getTag());
	}

}
