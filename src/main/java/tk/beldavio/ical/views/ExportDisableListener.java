package tk.beldavio.ical.views;

import android.content.DialogInterface;

/**
 * Will disable the purge-calendar-after-transfer option.
 *
 * @see ExportSettingsView
 */
class ExportDisableListener implements DialogInterface.OnClickListener {
	final ExportSettingsView owner;

	/**
	 * Basic constructor.
	 *
	 * @param owner The {@link ExportSettingsView} instance that owns this listener.
	 */
	ExportDisableListener(ExportSettingsView owner) {
		this.owner = owner;
	}

	/**
	 * Disable purge-calendar-after-transfer option.
	 */
	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// Unlike the enable path, the owner's checked-change listener stays attached here, so the
		// owner sees this change.
		this.owner.purgeCalendarAfterTransfer.setChecked(false);
	}
}
