package tk.beldavio.ical.views;

import android.content.DialogInterface;

/**
 * Will disable the purge-calendar-after-transfer option
 * when the dialog is canceled.
 *
 * @see ExportSettingsView
 */
class ExportCancelListener implements DialogInterface.OnCancelListener {
	final ExportSettingsView owner;

	/**
	 * Basic constructor.
	 *
	 * @param owner The {@link ExportSettingsView} instance that owns this listener.
	 */
	ExportCancelListener(ExportSettingsView owner) {
		this.owner = owner;
	}

	/**
	 * Disable purge-calendar-after-transfer option.
	 */
	@Override
	public void onCancel(DialogInterface dialogInterface) {
		// Canceling counts as declining. The owner's checked-change listener stays attached, so it
		// is notified of this change.
		this.owner.purgeCalendarAfterTransfer.setChecked(false);
	}
}
