/*
 * Opens the access-mode dialog for the calendar tagged on the clicked view, preselecting option 1
 * when that calendar currently cannot write and option 0 otherwise; AccessModeDialogListener
 * applies the choice.
 */
package tk.beldavio.ical.adapters;

import android.view.View;

import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.tools.DialogFactory;

class AccessModeClickListener implements View.OnClickListener {
	final CalDavCalendarAdapter outer;

	AccessModeClickListener(final CalDavCalendarAdapter outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(final View v) {
		final CalendarInfo info = (CalendarInfo) v.getTag();

		DialogFactory.showAccessModeDialog(v.getContext(), new AccessModeDialogListener(this, info), !info
				.getAccessMode().getCanWrite() ? 1 : 0);
	}
}
