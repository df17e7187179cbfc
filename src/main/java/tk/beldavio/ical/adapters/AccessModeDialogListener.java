/*
 * Applies the option picked in the access-mode dialog to one calendar: option 0 sets read-write
 * and any other option sets forced read-only, matching the preselection in
 * AccessModeClickListener; it then closes the dialog and makes the owning CalDavCalendarAdapter
 * rebind its rows.
 */
package tk.beldavio.ical.adapters;

import android.content.DialogInterface;

import tk.beldavio.ical.model.caldav.CalendarInfo;

class AccessModeDialogListener implements DialogInterface.OnClickListener {
	final AccessModeClickListener outer;
	final CalendarInfo info;

	AccessModeDialogListener(final AccessModeClickListener accessModeClickListener, final CalendarInfo info) {
		this.outer = accessModeClickListener;
		this.info = info;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		this.info.setAccessMode(which == 0 ? CalendarInfo.ACCESS_MODE.READ_WRITE
				: CalendarInfo.ACCESS_MODE.READ_ONLY_FORCED);
		dialog.dismiss();
		this.outer.outer.notifyDataSetChanged();
	}
}
