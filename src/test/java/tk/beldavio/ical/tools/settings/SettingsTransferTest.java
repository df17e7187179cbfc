/*
 * Round-trips the app's settings through a password-protected backup file. The test fills
 * preferences, a favourite, an import schedule tied to a local calendar and a CalDAV account,
 * exports them with "secret", wipes the preferences, schedule and account, and restores. A wrong
 * password must show an error dialog and leave the wiped state as it is. The right one leads to a
 * calendar-choice dialog and then a summary, after which all items are checked. The restore runs
 * in the background, so nextDialog polls for each newly shown dialog.
 */
package tk.beldavio.ical.tools.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.testing.Host;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.icalimportexport.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTransferTest {
	private AppCompatActivity activity;

	/** Runs the main looper until a new dialog is shown, and returns it. */
	private AlertDialog nextDialog(Dialog previous) throws InterruptedException {
		// The loop allows up to 200 rounds, about 10 s. previous is skipped because a dialog stays
		// the latest one until a newer one is shown.
		for (int i = 0; i < 200; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog != previous && dialog.isShowing()) {
				return (AlertDialog) dialog;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	/**
	 * The task runs asynchronously with the file and password as a pair; its outcome is only
	 * visible through the dialogs it shows.
	 */
	private void restore(File backup, String password) {
		new SettingsTransfer.SettingsImportTask(activity, LoadingPanelView.create(activity))
				.startTask(new Pair<Object, String>(backup, password));
	}

	@Test
	public void backupRestoresIntoCleanAppAndRefusesWrongPassword() throws Exception {
		Host.setUpCalendar();
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		Preferences preferences = PreferenceStore.getInstance(activity);
		Database database = Database.getInstance(activity);
		CredentialInputAdapter favourite = new CredentialInputAdapter(new Resource(new URL("https://example.org/a.ics")),
				"user", "pw", CredentialInputAdapter.TYPE.WEB);
		preferences.setInputAdapters(new ArrayList<CredentialInputAdapter>(Collections.singletonList(favourite)));
		// 20000 differs from the 15000 seen after the wipe, so the restore of this value can be
		// told apart.
		preferences.setConnectTimeout(20000);
		preferences.setAnimateFragmentTransitions(false);
		Uri calendar = new AndroidCalendar.AndroidCalendarBuilder().setName("home").setDisplayName("Home").create(activity);
		Schedule schedule = new Schedule();
		schedule.setAdapter(favourite);
		schedule.setConfiguration(new ImportConfiguration(0));
		schedule.setExportConfiguration(new ExportConfiguration(0));
		schedule.setReminders(new ArrayList<Reminder>());
		// 86400000 ms is one day.
		schedule.setInterval(Interval.ofPeriod(86400000));
		// The schedule points at the new calendar's id, taken from the last segment of its URI.
		schedule.setCalendarId(Long.parseLong(calendar.getLastPathSegment()));
		database.save(schedule);
		AccountHelper accounts = new AccountHelper(activity);
		Account dav = accounts.createAccount("http://127.0.0.1:1/dav/", "anna", "pw", new ArrayList<CalendarInfo>());
		// The id is kept to show below that another account reuses it.
		int davId = accounts.getId(dav);

		File backup = new File(activity.getCacheDir(), "settings.bak");
		// The export includes settings, favourites and every schedule type, with a fresh
		// TransferStats for the counts.
		SettingsTransfer.exportSettings(activity, new FileOutputStream(backup), "secret",
				new SettingsTransfer.TransferStats(), true, true, EnumSet.allOf(Schedule.TYPE.class));

		// a clean app on the same device: its calendars stay
		preferences.getPreferences().edit().clear().commit();
		// The local calendar is not deleted, so the restore can map the schedule onto it again.
		database.delete(schedule);
		AccountManager.get(activity).removeAccountExplicitly(dav);
		// another account takes the backed-up account's id
		Account other = accounts.createAccount("http://127.0.0.1:1/other/", "bob", "pw", new ArrayList<CalendarInfo>());
		// The new account holds the backed-up id, so a restore must not write its account over
		// this one.
		assertEquals(davId, accounts.getId(other));

		restore(backup, "wrong");
		Dialog refused = nextDialog(null);
		assertNotNull(refused.findViewById(R.id.dialog_error_text));
		// With the wrong password nothing is restored, and the timeout keeps its default of 15000.
		assertTrue(preferences.getInputAdapters().isEmpty());
		assertEquals(15000, preferences.getConnectTimeout());

		restore(backup, "secret");
		// Passing the error dialog keeps nextDialog from returning it again.
		AlertDialog choice = nextDialog(refused);
		// "use the selected calendar": the one that matches the backed-up calendar
		choice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AlertDialog summary = nextDialog(choice);
		String text = ((TextView) summary.findViewById(android.R.id.message)).getText().toString();
		// The summary reports one restored import schedule and one CalDAV account.
		assertTrue(text, text.contains(activity.getString(R.string.dialog_settings_import_success_planned_import, 1)));
		assertTrue(text, text.contains(activity.getString(R.string.dialog_settings_import_success_caldav, 1)));

		assertEquals(Collections.singletonList(favourite), preferences.getInputAdapters());
		assertEquals(20000, preferences.getConnectTimeout());
		assertFalse(preferences.isAnimateFragmentTransitions());
		List<Schedule> restored = database.getSchedules(Schedule.TYPE.IMPORT, true);
		assertEquals(1, restored.size());
		// The restored schedule keeps the original calendar id because the matching calendar was
		// chosen.
		assertEquals(schedule.getCalendarId(), restored.get(0).getCalendarId());
		assertEquals(favourite, restored.get(0).getAdapter());
		Account[] davAccounts = accounts.getICalAccounts();
		assertEquals(2, davAccounts.length);
		// Two accounts with different ids show that the restored account got a new id instead of
		// replacing the other one.
		assertTrue(accounts.getId(davAccounts[0]) != accounts.getId(davAccounts[1]));
	}
}
