/*
 * Runs the final import off the UI thread. It applies the saved settings JSON and then undoes the
 * calendar renaming done by ImportDataFragment.prepareCalendars. On success it shows a stats
 * dialog whose dismissal ends the workflow.
 */
package tk.beldavio.ical.migration;

import android.support.v4.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.settings.SettingsTransfer;

class ImportCalendarTask extends BaseProgressTask<JSONObject, SettingsTransfer.TransferStats> {
	final   ImportDataFragment owner;

	ImportCalendarTask(
			ImportDataFragment owner,
			Fragment source,
			LoadingPanelView loadingPanel
	) {
		super(source, loadingPanel);
		this.owner = owner;
	}

	@Override
	protected void onSuccess(SettingsTransfer.TransferStats transferStats) {
		super.onSuccess(transferStats);
		// Dismissing the dialog calls the container's finishWithResult(false), which also deletes
		// the saved data file and the prepared lock.
		DialogFactory.showSettingsImportSuccessDialog(getContext(), transferStats)
				.setOnDismissListener(new CalendarDismissListener(this));
	}

	@Override
	protected SettingsTransfer.TransferStats doInBackground(JSONObject params) throws
			JSONException,
			EncryptionMasterPasswordException {
		try {
			// The work is delayed by three seconds; an interrupt only shortens the wait.
			Thread.sleep(3000);
		}
		catch (InterruptedException e) {
			// ignore.
		}
		SettingsTransfer.TransferStats stats = new SettingsTransfer.TransferStats();
		SettingsTransfer.applyImport(getContext(), params, stats);

		// Calendars are looked up under OWNER_PACKAGE, the owner value prepareCalendars set. The
		// "tmp" prefix it added is stripped, e.g. "tmpWork" becomes "Work", and names without it
		// are kept. Each calendar's owner is then set to the free package value that
		// prepareCalendars searched under.
		owner.forEachCalendar((calInfo, calendar) -> {
			String  calName = calendar.getName();
			if (calendar.getName().startsWith("tmp")) {
				calName = calendar.getName().substring("tmp".length());
			}
			AndroidCalendar.AndroidCalendarBuilder builder = new AndroidCalendar.AndroidCalendarBuilder();
			builder.setName(calName);
			builder.set(AndroidCalendar.OWNER_KEY, "tk.beldavio.icalimportexport.free");
			ImportDataFragment.LOG.info("Updated calendar: {}",
					Boolean.valueOf(builder.update(calendar, getContext()))
			);
		}, AndroidCalendar.OWNER_PACKAGE);

		return stats;
	}
}
