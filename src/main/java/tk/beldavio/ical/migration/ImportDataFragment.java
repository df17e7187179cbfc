/*
 * Last migration step, run in two phases across an uninstall of the other app. In the first phase,
 * each migrated calendar is renamed with a "tmp" prefix and given a new owner, and a lock file
 * marks the data as prepared. The user is then sent to the system settings page to uninstall the
 * app. In the second phase, whenever the step resumes with the app gone and the lock present, an
 * ImportCalendarTask imports the settings and restores the calendars.
 */
package tk.beldavio.ical.migration;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tasks.StartupTask;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.views.LoadingPanel2;
import tk.beldavio.icalimportexport.R;

public class ImportDataFragment extends MigrationFragment {
	static final     Logger                 LOG           = LoggerFactory.getLogger(
			"tk.beldavio.ical.fragments.migration.ImportDataFragment");
	private          LoadingPanel2       loadingPanel;
	private          TextView            statusText;
	private          FloatingActionButton actionButton;
	private          boolean             appInstalled;
	private          boolean             dataPrepared;

	/**
	 * Callback for forEachCalendar, receiving the parsed calendar description and the matching
	 * device calendar.
	 */
	interface CalendarConsumer {
		void accept(
				CalendarInfo calInfo,
				AndroidCalendar calendar
		);
	}

	/**
	 * Walks the "caldav" array of the migration data. Each account needs "baseuri" and "username"
	 * to build the account name. Its optional "uris" string is expanded into CalendarInfo entries.
	 * Each entry is looked up by account name, prefix and full URI, and only calendars that are
	 * found reach the consumer.
	 */
	void forEachCalendar(
			CalendarConsumer consumer,
			String prefix
	) {

		try {
			if (getContainer().getMigrationData().has("caldav")) {
				JSONArray accounts = getContainer().getMigrationData().getJSONArray("caldav");
				for (int idx = 0; idx < accounts.length(); idx++) {
					JSONObject account = accounts.getJSONObject(idx);
					String name = AccountHelper.createAccountName(account.getString("baseuri"),
							account.getString("username"));
					if (account.has("uris")) {
						for (CalendarInfo calInfo : AccountHelper.getCalendarInfos(account.getString("uris"),
								null,
								null,
								null,
								null)) {
							AndroidCalendar calendar = CalendarTools.findCalendar(getContext(),
									name,
									prefix,
									calInfo.getFullUri());
							if (null != calendar) {
								consumer.accept(calInfo, calendar);
							}
						}
					}
				}
			}
		}
		catch (JSONException e) {
			LOG.error("Failed…", e);
		}
		catch (Exception e) {
			LOG.error("Failed…", e);
		}
	}

	private void importCalendars() {
		// -> Start task, show "please wait"
		// -> Task imports settings
		// -> Task calls owner.forEachCalendar to update the calendars
		ImportCalendarTask task = new ImportCalendarTask(this, this, loadingPanel);
		task.startTask(getContainer().getMigrationData());
	}

	private void prepareCalendars() {
		// Searches under the free package owner and sets owner OWNER_PACKAGE, the value
		// ImportCalendarTask later searches under, so the renamed calendars are exactly the ones
		// it restores.
		forEachCalendar((calInfo, calendar) -> {
			AndroidCalendar.AndroidCalendarBuilder builder = new AndroidCalendar.AndroidCalendarBuilder();
			builder.setName("tmp" + calendar.getName());
			builder.set(AndroidCalendar.OWNER_KEY, AndroidCalendar.OWNER_PACKAGE);
			LOG.info("Updated calendar: {}",
					Boolean.valueOf(builder.update(calendar, getContext()))
			);
		}, "tk.beldavio.icalimportexport.free");
		// The lock file is written before the flag and the navigation update, so the container
		// already blocks going back when the buttons refresh.
		getContainer().markPrepared();
		dataPrepared = true;
		getContainer().updateNavigationButtons();

	}

	private void requestUninstall() {
		startActivity(app.util.IntentUtils.createAppSettingsIntent("tk.beldavio.icalimportexport"));
	}

	private void updateButtons() {
		if (appInstalled) {
			statusText.setText(R.string.fragment_migration_import_data_initial_uninstall);
			actionButton.setImageResource(R.drawable.ic_delete_black_24dp);
		}
		else {
			statusText.setText(R.string.fragment_migration_import_data_initial_continue);
			actionButton.setImageResource(R.drawable.ic_cloud_download_black_24dp);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both flags are re-read on every resume because the user returns here from the system
		// settings page, possibly after uninstalling.
		appInstalled = StartupTask.isFreeInstalled(getContext());
		dataPrepared = getContainer().isPrepared();
		updateButtons();
		if (!appInstalled && dataPrepared) {
			importCalendars();
		}
	}

	@Override
	public void onCreate(
			@Nullable
					Bundle savedInstanceState
	) {
		super.onCreate(savedInstanceState);
	}

	@NonNull
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			@Nullable
					ViewGroup container,
			@Nullable
					Bundle savedInstanceState
	) {
		return inflater.inflate(R.layout.fragment_migration_import_data, container, false);
	}

	@Override
	public void onViewCreated(
			@NonNull
					View view,
			@Nullable
					Bundle savedInstanceState
	) {
		super.onViewCreated(view, savedInstanceState);
		loadingPanel = (LoadingPanel2) view.findViewById(R.id.loading);
		statusText = (TextView) view.findViewById(R.id.fragment_migration_import_data_text);
		actionButton = (FloatingActionButton) view.findViewById((R.id.fragment_migration_import_data_button));
		// Not prepared: rename the calendars, refresh and ask to uninstall. Prepared with the app
		// still installed: ask to uninstall again. Prepared with the app gone: start the import.
		actionButton.setOnClickListener(v -> {
			if (dataPrepared) {
				if (appInstalled) {
					requestUninstall();
				}
				else {
					importCalendars();
				}
			}
			else {
				prepareCalendars();
				updateButtons();
				requestUninstall();
			}
		});
	}
}
