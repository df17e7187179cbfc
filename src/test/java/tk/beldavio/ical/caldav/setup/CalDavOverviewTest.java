/*
 * Sets up a Radicale server with one calendar and adds the matching account directly through
 * AccountHelper, from the calendars the server reports. It then walks the overview: its row names
 * the calendar with its access, the refresh on the calendar page requests one user-triggered sync,
 * and deleting the account group removes both the account and its Android calendar. The try block
 * closes the server when the test ends.
 */
package tk.beldavio.ical.caldav.setup;

import android.accounts.Account;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionFactory;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.testing.Jobs;
import tk.beldavio.ical.testing.Radicale;
import tk.beldavio.ical.testing.Screens;
import tk.beldavio.ical.testing.StartExample;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.caldav.CaldavHelper;
import tk.beldavio.icalimportexport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The CalDAV overview lists the account's calendar, its page syncs now, and delete removes
 * the account with its calendar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class CalDavOverviewTest {

	@Test
	public void overviewOpensTheCalendarSyncsNowAndDeletesTheAccount() throws Exception {
		try (Radicale radicale = new Radicale("anna", "s3cret")) {
			String calendarUrl = radicale.mkcalendar("work", "Work", "#11223344");
			StartActivity activity = Screens.start();
			Context context = RuntimeEnvironment.getApplication();
			AccountHelper accounts = new AccountHelper(context);
			// The account is built from the calendar list fetched over a Sardine connection, so
			// the overview has a real calendar to show without going through the setup screens.
			Account account = accounts.createAccount(radicale.url(""), "anna", "s3cret", CalendarInfo.fromWrappers(
					CaldavHelper.getCalendars("anna", radicale.url(""), ConnectionFactory.createSardine(context, "anna", "s3cret"))));

			activity.startFragment(CalDavOverviewFragment.class, new Bundle(), 0, true);
			Screens.waitFor(activity, CalDavOverviewFragment.class);
			assertTrue(StartExample.visibleTexts(activity.getWindow().getDecorView())
					.contains("Work (read and write)"));
			ListView list = (ListView) activity.findViewById(R.id.fragment_caldavoverview_listview);
			// Clicks the first visible row; its position and id are both passed as 0.
			list.performItemClick(list.getChildAt(0), 0, 0);

			OneCaldavFragment calendar = Screens.waitFor(activity, OneCaldavFragment.class);
			// Even after two pause and resume cycles, the refresh below must lead to exactly one
			// sync request.
			Screens.pauseAndResume();
			Screens.pauseAndResume();
			new RefreshListener(calendar).onRefresh();
			Jobs.runAll();
			// ShadowContentResolver counts the sync requests for this account and the calendar
			// authority and keeps their extras, which must mark the sync as started by the user.
			ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY);
			assertEquals(1, sync.syncRequests);
			assertTrue(sync.syncExtras.getBoolean("fromUser"));

			Screens.back(activity);
			Screens.waitFor(activity, CalDavOverviewFragment.class);
			Screens.tap(activity, R.id.list_item_accountcalendargroup_header_delete);
			Screens.press(DialogInterface.BUTTON_POSITIVE);
			assertEquals(0, accounts.getICalAccounts().length);
			// Looking the calendar up by account name, type and calendar URL must find nothing
			// once the account is gone.
			assertNull(CalendarTools.findCalendar(context, account.name, account.type, calendarUrl));
		}
	}
}
