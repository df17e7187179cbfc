/*
 * Ends the migration workflow with a false result when the import-success dialog it listens to is
 * dismissed.
 */
package tk.beldavio.ical.migration;

import android.content.DialogInterface;

class CalendarDismissListener implements DialogInterface.OnDismissListener {
	final   ImportCalendarTask owner;

	CalendarDismissListener(
			ImportCalendarTask owner
	) {
		this.owner = owner;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		owner.owner.getContainer().finishWithResult(false);
	}
}
