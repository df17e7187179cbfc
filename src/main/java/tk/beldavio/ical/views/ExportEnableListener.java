package tk.beldavio.ical.views;

import android.content.DialogInterface;

/**
 * Will enable the purge-calendar-after-transfer option.
 *
 * @see ExportSettingsView
 */
class ExportEnableListener implements DialogInterface.OnClickListener {
	final ExportSettingsView owner;

	/**
	 * Basic constructor.
	 *
	 * @param owner The {@link ExportSettingsView} instance that owns this listener.
	 */
	ExportEnableListener(ExportSettingsView owner) {
		this.owner = owner;
	}

	/**
	 * Enable purge-calendar-after-transfer option.
	 */
	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// The owner's listener is detached while checking the box, so the owner is not notified of
		// a change the user just confirmed; it is restored right after.
		this.owner.purgeCalendarAfterTransfer.setOnCheckedChangeListener(null);
		this.owner.purgeCalendarAfterTransfer.setChecked(true);
		this.owner.purgeCalendarAfterTransfer.setOnCheckedChangeListener(
				this.owner);
	}
}
