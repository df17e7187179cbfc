/*
 * Drives the CalDAV setup screens against a Radicale server, from the overview through the
 * provider list and the connect form to the calendar choice and the settings page. It then checks
 * that the account, its Android calendar, its pending job and automatic sync all exist. A second
 * test enters a wrong password and expects the authentication error dialog, the connect screen
 * still shown and no account added. connect serves both tests and always uses the user name anna.
 */
package tk.beldavio.ical.caldav.setup;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.testing.Jobs;
import tk.beldavio.ical.testing.Radicale;
import tk.beldavio.ical.testing.Screens;
import tk.beldavio.ical.testing.StartExample;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.icalimportexport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The setup screens (providers, connect, choose calendars, settings) add a CalDAV account for a
 * Radicale calendar, with its Android calendar and its sync job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class CalDavSetupTest {

	/** Fills in the connect screen as the user does and proceeds. */
	private static void connect(StartActivity activity, String url, String password) {
		((EditText) activity.findViewById(R.id.fragment_caldavconnect_url)).setText(url);
		((EditText) activity.findViewById(R.id.fragment_caldavconnection_username)).setText("anna");
		((TextView) activity.findViewById(R.id.fragment_caldavconnection_password)).setText(password);
		// Proceeding starts the connection attempt; the caller then waits for the screen that
		// follows.
		Screens.tap(activity, R.id.fragment_caldavconnection_proceed);
	}

	@Test
	public void setupScreensAddTheAccountWithItsCalendarAndSyncJob() throws Exception {
		try (Radicale radicale = new Radicale("anna", "s3cret")) {
			String calendarUrl = radicale.mkcalendar("work", "Work", "#11223344");
			StartActivity activity = Screens.start();
			Context context = RuntimeEnvironment.getApplication();

			activity.startFragment(CalDavOverviewFragment.class, new Bundle(), 0, true);
			Screens.waitFor(activity, CalDavOverviewFragment.class);
			Screens.tap(activity, R.id.fragment_caldavoverview_connect);
			Screens.waitFor(activity, CalDavProvidersFragment.class);
			Screens.tap(activity, R.id.list_item_caldavprovider_container); // "not listed": any server
			Screens.waitFor(activity, CalDavConnectFragment.class);
			connect(activity, radicale.url(""), "s3cret");

			Screens.waitFor(activity, CaldavCreateFragment.class);
			// Selects the server's calendar row, then creates from that selection.
			Screens.tap(activity, R.id.list_item_caldavcalendar_root);
			Screens.tap(activity, R.id.fragment_caldavcreate_create);

			Screens.waitFor(activity, CaldavSetupFragment.class);
			Screens.tap(activity, R.id.fragment_caldavsettings_create);
			// The dialog left open after the settings page is dismissed before the overview is
			// awaited.
			Screens.dismissDialog();
			Screens.waitFor(activity, CalDavOverviewFragment.class);
			// Runs the jobs queued by the setup before the results are checked.
			Jobs.runAll();

			AccountHelper accounts = new AccountHelper(context);
			Account account = accounts.getAccount(radicale.url(""), "anna");
			assertNotNull(account);
			AndroidCalendar calendar = CalendarTools.findCalendar(context, account.name, account.type, calendarUrl);
			assertEquals("Work", calendar.getDisplayName());
			// The sync job is looked up under the id AccountHelper gives the account.
			assertNotNull(Jobs.scheduler().getPendingJob(accounts.getId(account)));
			assertTrue(ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY));
		}
	}

	@Test
	public void wrongPasswordShowsTheErrorAndAddsNoAccount() throws Exception {
		try (Radicale radicale = new Radicale("anna", "s3cret")) {
			StartActivity activity = Screens.start();
			activity.startFragment(CalDavConnectFragment.class, new Bundle(), 0, true);
			Screens.waitFor(activity, CalDavConnectFragment.class);
			connect(activity, radicale.url(""), "wrong");

			String wrong = activity.getString(R.string.error_authentication);
			// Settles at most 20 rounds and stops as soon as the error dialog shows; the assertion
			// after the loop fails if it never did.
			for (int i = 0; i < 20 && !dialogShows(wrong); i++) {
				Screens.settle(); // after the https retry and the iCal feed fallback
			}
			assertTrue(dialogShows(wrong));
			Screens.waitFor(activity, CalDavConnectFragment.class);
			// The failed login must leave no account behind.
			assertEquals(0, new AccountHelper(RuntimeEnvironment.getApplication()).getICalAccounts().length);
		}
	}

	private static boolean dialogShows(String text) {
		// Screens.dialog() is called twice, the first time to skip when no dialog is open; the
		// visible texts are joined into one string, so the error text is found as a substring of
		// any view's text.
		return Screens.dialog() != null && StartExample.visibleTexts(Screens.dialog().getWindow().getDecorView()).toString()
				.contains(text);
	}
}
