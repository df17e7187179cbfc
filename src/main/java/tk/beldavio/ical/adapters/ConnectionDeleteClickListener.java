/*
 * Handles delete taps on an overview row: the tapped view is briefly disabled through
 * ClickDebouncer, then the row's tagged job is passed to the adapter's onDelete callback.
 */
package tk.beldavio.ical.adapters;

import android.view.View;

import tk.beldavio.ical.model.caldav.CalendarJobInfo;
import tk.beldavio.ical.tools.ClickDebouncer;

class ConnectionDeleteClickListener implements View.OnClickListener {
	final CalDavOverviewAdapter outer;

	ConnectionDeleteClickListener(final CalDavOverviewAdapter outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(final View v) {
		ClickDebouncer.disableTemporarily(v);

		this.outer.actionListener.onDelete((CalendarJobInfo) v.getTag());
	}

}
