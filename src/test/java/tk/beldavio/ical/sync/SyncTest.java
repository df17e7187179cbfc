/*
 * Drives the app's sync adapter end to end against a local Radicale CalDAV server. Each test puts
 * events on the server or edits the local calendar provider, runs syncs through the adapter's
 * binder interface as the system would, then checks the other side. Depending on the test, it also
 * checks the job record, the retry counter, the notification or the sync report. setUp clears
 * SyncService's static adapter, takes a fresh context and creates user "anna" with one empty
 * "work" calendar and an account for it. The report tests follow the sync's notification into
 * SyncerReportActivity and click its buttons, idling the main looper so posted callbacks run.
 */
package tk.beldavio.ical.sync;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.Response;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionFactory;
import tk.beldavio.ical.licensing.standin.Store;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.testing.Planned;
import tk.beldavio.ical.testing.Radicale;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.caldav.CaldavHelper;
import tk.beldavio.icalimportexport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The sync adapter (SyncService's Syncer, called as Android calls it) against Radicale, the
 * sync report with its resolutions, and the licence gate.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private Radicale radicale;
	private String calendarUrl;
	private Context context;
	private Account account;

	@Before
	public void setUp() throws Exception {
		// each test is a fresh app process: no Syncer, store or database kept from the last one
		ReflectionHelpers.setStaticField(SyncService.class, "syncAdapter", null);
		context = Planned.freshStart();
		radicale = new Radicale("anna", "s3cret");
		// The returned collection URL has "<uid>.ics" appended directly by putOnServer,
		// serverEvent and the DELETE calls, so it is used as a path ending in a slash.
		calendarUrl = radicale.mkcalendar("work", "Work", "#11223344");
		// The account is created with the calendars the server itself reports, read through the
		// app's own connection factory and CalDAV helper.
		List<CalendarInfo> infos = CalendarInfo.fromWrappers(CaldavHelper.getCalendars("anna", radicale.url(""),
				ConnectionFactory.createSardine(context, "anna", "s3cret")));
		account = new AccountHelper(context).createAccount(radicale.url(""), "anna", "s3cret", infos);
	}

	@After
	public void tearDown() {
		radicale.close();
	}

	private static String event(String uid, String summary) {
		// A minimal one-event iCalendar with CRLF line ends; only UID and SUMMARY vary, and the
		// event is a fixed one-hour slot.
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:" + uid
				+ "\r\nDTSTAMP:20240101T000000Z\r\nDTSTART:20240102T100000Z\r\nDTEND:20240102T110000Z\r\nSUMMARY:"
				+ summary + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
	}

	private void putOnServer(String uid, String summary) throws Exception {
		// 201 Created is the only accepted answer, so each uid is put once per test; the response
		// is closed by the try block.
		try (Response r = radicale.send("PUT", calendarUrl + uid + ".ics", "text/calendar", event(uid, summary))) {
			assertEquals(201, r.code());
		}
	}

	/** The server's copy of the event, or null when it is gone. */
	private String serverEvent(String uid) throws Exception {
		try (Response r = radicale.send("GET", calendarUrl + uid + ".ics", null, null)) {
			// Any status other than 404 counts as present, and its body is returned as the event
			// text.
			return r.code() == 404 ? null : r.body().string();
		}
	}

	private void sync() throws Exception {
		// Defaults to a user-started sync; scheduledSyncWaitsOutsideTheIntervalWhileAUserSyncRuns
		// is the only caller that passes false.
		sync(true);
	}

	/**
	 * Runs one sync the way Android's sync manager does: bind SyncService, startSync, wait for onFinished.
	 * The adapter calls onFinished before its thread for the account ends, so a sync started right after
	 * the last one can be answered "already in progress"; then it is started again, as the sync manager does.
	 */
	private void sync(boolean fromUser) throws Exception {
		// One-element array so the anonymous ISyncContext can hand the result back; only the
		// "already in progress" answer loops, and any other result ends it.
		SyncResult[] finished = new SyncResult[1];
		syncOnce(fromUser, finished);
		while (finished[0].syncAlreadyInProgress) {
			Thread.sleep(100);
			syncOnce(fromUser, finished);
		}
	}

	private void syncOnce(boolean fromUser, SyncResult[] finished) throws Exception {
		// Counted down once, by onFinished; nothing else releases the wait below.
		CountDownLatch done = new CountDownLatch(1);
		ISyncContext syncContext = new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult result) {
				finished[0] = result;
				done.countDown();
			}
		};
		Bundle extras = new Bundle();
		// The "fromUser" extra is how the adapter tells a user-started sync from a scheduled one.
		extras.putBoolean("fromUser", fromUser);
		// A new SyncService is created for each attempt and bound with the sync adapter action,
		// and its binder is wrapped as the ISyncAdapter interface.
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(SyncService.class)
				.onBind(new Intent("android.content.SyncAdapter")));
		ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the sync manager runs as the system
		adapter.startSync(syncContext, CalendarContract.AUTHORITY, account, extras);
		// Reset right after startSync, so the system uid applies only to that binder call and not
		// to the test code after it.
		ShadowBinder.reset();
		// Waits at most 60 s, idling the main looper every 100 ms so work the adapter posts to the
		// main thread can run while the test thread blocks.
		long end = System.currentTimeMillis() + 60000;
		while (!done.await(100, TimeUnit.MILLISECONDS)) {
			assertTrue("sync did not finish", System.currentTimeMillis() < end);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		// A last idle runs whatever was posted to the main looper before onFinished fired.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The local events that are not deleted, as {id, title}. */
	private List<String[]> localEvents() {
		List<String[]> events = new ArrayList<>();
		// "deleted = 0" skips rows the provider only marks as deleted after a local delete, so a
		// delete counts here before any sync removes the row.
		try (Cursor c = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[]{"_id", "title"}, "deleted = 0", null, null)) {
			while (c.moveToNext()) {
				events.add(new String[]{c.getString(0), c.getString(1)});
			}
		}
		return events;
	}

	/**
	 * Returns the first event with exactly this title; the AssertionError message gives how many
	 * events there were.
	 */
	private String localId(String title) {
		for (String[] event : localEvents()) {
			if (title.equals(event[1])) {
				return event[0];
			}
		}
		throw new AssertionError("no local event " + title + " in " + localEvents().size());
	}

	private void setTitle(String id, String title) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		// Updated without CALLER_IS_SYNCADAPTER, so the provider treats it as a local user edit
		// and marks the row dirty for the next sync.
		context.getContentResolver().update(CalendarContract.Events.CONTENT_URI.buildUpon().appendPath(id).build(),
				values, null, null);
	}

	/**
	 * Opens the sync report from the sync's notification, as the user does, and waits until it is
	 * loaded; the device is then turned, so the report is shown anew.
	 */
	private Activity openReport() throws Exception {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		List<android.app.Notification> notifications = Shadows.shadowOf(manager).getAllNotifications();
		assertFalse("no sync notification", notifications.isEmpty());
		// The newest notification's PendingIntent gives the intent that tapping it would start.
		Intent intent = Shadows.shadowOf(notifications.get(notifications.size() - 1).contentIntent).getSavedIntent();
		ActivityController<SyncerReportActivity> report = Robolectric.buildActivity(SyncerReportActivity.class, intent).setup();
		// Idles so the report's loading finishes before the activity is recreated, and again
		// afterwards for the new instance.
		idle();
		report.recreate();
		idle();
		return report.get();
	}

	private static void idle() throws InterruptedException {
		// Thirty rounds of idle plus 50 ms sleep leave about 1.5 s for background threads to post
		// their results to the main thread.
		for (int i = 0; i < 30; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** The visible view of the given class whose text holds the given text, or null. */
	private static <T extends TextView> T find(View view, Class<T> type, String text) {
		// An invisible view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Matches by containment, so a label with more text around the resource string still
		// counts; the search is depth-first and returns the first hit.
		if (type.isInstance(view) && ((TextView) view).getText().toString().contains(text)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void syncBringsServerEventsAndSendsLocalChangesAndDeletes() throws Exception {
		putOnServer("meeting", "Meeting");
		putOnServer("lunch", "Lunch");
		// Premium is set before the first sync; without it the adapter refuses, as
		// syncIsRefusedWithTheLicenceErrorUntilPaid shows.
		Store.setPremiumPurchased(true);
		sync();
		assertEquals(2, localEvents().size());

		setTitle(localId("Meeting"), "Meeting moved");
		context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI.buildUpon()
				.appendPath(localId("Lunch")).build(), null, null);
		sync();
		assertTrue(serverEvent("meeting").contains("SUMMARY:Meeting moved"));
		assertNull(serverEvent("lunch"));
		Database jobs = Database.getInstance(context);
		// The latest job of the schedule for anna's calendar must report success as 1 after the
		// upload sync.
		assertEquals(1, jobs.getLatestJob(jobs.getScheduleByAccount("anna", calendarUrl).getId()).getSuccess());

		try (Response r = radicale.send("DELETE", calendarUrl + "meeting.ics", null, null)) {
			assertEquals(200, r.code());
		}
		sync();
		// The event deleted on the server is removed locally, and the one deleted locally was
		// already gone, so nothing remains.
		assertEquals(0, localEvents().size());
	}

	@Test
	public void scheduledSyncWaitsOutsideTheIntervalWhileAUserSyncRuns() throws Exception {
		putOnServer("meeting", "Meeting");
		Store.setPremiumPurchased(true);
		// Taking setDay's days as 0 for Sunday, DAY_OF_WEEK % 7 is tomorrow's index: on a Tuesday
		// DAY_OF_WEEK is 3, Wednesday's index; Saturday's 7 wraps to 0.
		Interval tomorrowOnly = Interval.ofPeriod(DateUtils.HOUR_IN_MILLIS);
		int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7;
		for (int day = 0; day < 7; day++) {
			tomorrowOnly.setDay(day == tomorrow, day);
		}
		new AccountHelper(context).setInterval(account, tomorrowOnly);
		// A scheduled sync outside the allowed days brings nothing, while the user sync right
		// after ignores the interval and fetches the event.
		sync(false);
		assertEquals(0, localEvents().size());
		sync(true);
		assertEquals(1, localEvents().size());
	}

	@Test
	public void unreachableServerIsRetriedLaterWithoutAReport() throws Exception {
		Store.setPremiumPurchased(true);
		// With the server closed, the connection fails and the sync counts one IO retry on the
		// account instead of posting a report.
		radicale.close();
		sync();
		assertEquals(1, new AccountHelper(context).getIORetries(account));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Shadows.shadowOf(manager).getAllNotifications().isEmpty());
	}

	@Test
	public void syncIsRefusedWithTheLicenceErrorUntilPaid() throws Exception {
		putOnServer("meeting", "Meeting");
		// Without a purchase the sync fetches nothing, and its report shows the licence text and
		// the donate button.
		sync();
		assertEquals(0, localEvents().size());
		View report = openReport().getWindow().getDecorView();
		assertNotNull(find(report, TextView.class, context.getString(R.string.license_required)));
		assertNotNull(find(report, Button.class, context.getString(R.string.dialog_donate_premium)));

		Store.setPremiumPurchased(true);
		sync();
		assertEquals(1, localEvents().size());
	}

	@Test
	public void conflictShowsInTheReportAndForceWriteResolvesIt() throws Exception {
		putOnServer("meeting", "Meeting");
		Store.setPremiumPurchased(true);
		sync();
		// Another client removes the event while it is changed here; the calendar is listed in
		// full, as for a server without sync tokens, so the upload meets the server's state.
		try (Response r = radicale.send("DELETE", calendarUrl + "meeting.ics", null, null)) {
			assertEquals(200, r.code());
		}
		setTitle(localId("Meeting"), "Meeting here");
		ContentValues noToken = new ContentValues();
		noToken.putNull("cal_sync3");
		// Written as the sync adapter, which this calendar column needs; there is no selection, so
		// every calendar row is updated, here only the account's one.
		context.getContentResolver().update(CalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build(), noToken, null, null);
		sync();
		// The upload is refused rather than recreating the deleted event, which leaves a conflict
		// for the report.
		assertNull(serverEvent("meeting"));

		View report = openReport().getWindow().getDecorView();
		// The report offers the delete-local resolution next to force update; clicking force
		// update opens a confirmation dialog whose positive button is pressed next.
		assertNotNull(find(report, Button.class, context.getString(R.string.view_sync_resolution_delete_local_addition)));
		find(report, Button.class, context.getString(R.string.view_sync_resolution_force_update)).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Up to ten idle rounds, about 15 s, give the forced upload time to reach the server.
		for (int i = 0; i < 10 && serverEvent("meeting") == null; i++) {
			idle();
		}
		assertTrue(serverEvent("meeting").contains("SUMMARY:Meeting here"));
	}
}
