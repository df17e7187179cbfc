/*
 * Tests the CalDAV client end to end against a local test server that holds one calendar, created
 * once for the whole class. Each test builds a client through ConnectionFactory and runs discovery
 * via CaldavHelper to get the calendar object that the other calls need. The tests then check
 * event creation, conditional updates and deletes by ETag, sync-collection reports, and a refused
 * login. All tests share the server and its calendar, so each one works on its own event resource
 * (ev1, ev2) and leaves it deleted.
 */
package de.ralrenor.sardine.impl;

import android.content.Context;
import android.util.Pair;

import de.ralrenor.sardine.model.caldav.CalDavCalendar;
import de.ralrenor.sardine.model.caldav.CalDavEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.List;

import okhttp3.Response;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionFactory;
import tk.beldavio.ical.model.caldav.CalDavCalendarWrapper;
import tk.beldavio.ical.testing.Radicale;
import tk.beldavio.ical.tools.caldav.CaldavHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The CalDAV client against Radicale, called as the app's CalDAV code calls it. */
@RunWith(RobolectricTestRunner.class)
public class CalDavSardineImplTest {
	private static Radicale radicale;
	private static String calendarUrl;

	@BeforeClass
	public static void startServer() throws Exception {
		radicale = new Radicale("anna", "s3cret");
		// Discovery must report the returned URL as the calendar's full URL.
		calendarUrl = radicale.mkcalendar("work", "Work", "#11223344");
	}

	@AfterClass
	public static void stopServer() {
		radicale.close();
	}

	private static String event(String uid, String summary) {
		// A minimal VCALENDAR with CRLF line ends; the UID and SUMMARY vary so the tests can tell
		// versions apart.
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:" + uid
				+ "\r\nDTSTAMP:20240101T000000Z\r\nDTSTART:20240102T100000Z\r\nDTEND:20240102T110000Z\r\nSUMMARY:"
				+ summary + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
	}

	private static CalDavSardineImpl sardine(String password) {
		Context context = RuntimeEnvironment.getApplication();
		return ConnectionFactory.createSardine(context, "anna", password);
	}

	/** Discovery as the connect screen runs it: principal, home set, calendars, their properties. */
	private static CalDavCalendar discover(CalDavSardineImpl sardine) throws Exception {
		List<CalDavCalendarWrapper> found = CaldavHelper.getCalendars("anna", radicale.url(""), sardine);
		// Exactly one calendar is expected: the one made in startServer.
		assertEquals(1, found.size());
		return found.get(0).getCalendar();
	}

	@Test
	public void discoveryFindsCalendarWithProperties() throws Exception {
		CalDavCalendar calendar = discover(sardine("s3cret"));
		assertEquals(calendarUrl, calendar.getFullUrl());
		assertEquals("Work", calendar.getDisplayName());
		// The color given at creation comes back with its last byte pair moved to the front.
		assertEquals("#44112233", calendar.getCalendarColor());
		assertTrue(calendar.isCanWrite());
		assertNotNull(calendar.getcTag());
		assertNotNull(calendar.getSyncToken());
	}

	@Test
	public void eventPutGetDeleteWithEtags() throws Exception {
		CalDavSardineImpl sardine = sardine("s3cret");
		CalDavCalendar calendar = discover(sardine);
		URI url = URI.create(calendarUrl + "ev1.ics");
		sardine.createEvent2(url, event("ev1", "First"));
		try {
			// Creating an existing resource again must fail with 412 Precondition Failed, so
			// createEvent2 does not overwrite.
			sardine.createEvent2(url, event("ev1", "Again"));
			fail("a create must not overwrite");
		} catch (SardineException e) {
			assertEquals(412, e.getStatusCode());
		}

		List<CalDavEvent> events = sardine.getEvents2(calendar);
		assertEquals(1, events.size());
		String etag = events.get(0).geteTag();
		// Fetching the bodies fills in the VEVENT text and must leave the ETag from the listing
		// unchanged.
		sardine.getMultiEventBodies2(calendar, events);
		assertTrue(events.get(0).getVevent().contains("SUMMARY:First"));
		assertEquals(etag, events.get(0).geteTag());

		try {
			// A conditional update with a non-matching ETag is refused; the update with the
			// matching ETag then succeeds and changes the ETag.
			sardine.updateEvent2(url, event("ev1", "Second"), "\"stale\"");
			fail("a stale etag must be refused");
		} catch (SardineException e) {
			assertEquals(412, e.getStatusCode());
		}
		sardine.updateEvent2(url, event("ev1", "Second"), etag);
		CalDavEvent changed = sardine.getEvents2(calendar).get(0);
		assertNotEquals(etag, changed.geteTag());
		sardine.getEventBodyFallback2(changed);
		assertTrue(changed.getVevent().contains("SUMMARY:Second"));

		sardine.deleteEvent2(url, changed.geteTag());
		assertTrue(sardine.getEvents2(calendar).isEmpty());
	}

	@Test
	public void syncCollectionReportsChangesAndDeletions() throws Exception {
		CalDavSardineImpl sardine = sardine("s3cret");
		CalDavCalendar calendar = discover(sardine);
		String url = calendarUrl + "ev2.ics";
		// The event is written directly on the server, bypassing the client, so the sync report
		// has a change to find.
		try (Response put = radicale.send("PUT", url, "text/calendar", event("ev2", "Other client"))) {
			assertEquals(201, put.code());
		}
		// Starting from the token that discovery returned, the report lists the one new event and
		// hands back a newer token for the next call.
		Pair<List<CalDavEvent>, String> changes = sardine.getEventsWithSyncToken2(calendar, calendar.getSyncToken());
		assertEquals(1, changes.first.size());
		assertEquals(url, changes.first.get(0).getAbsoluteHref());
		assertNotNull(changes.first.get(0).geteTag());
		assertNotEquals(calendar.getSyncToken(), changes.second);

		try (Response delete = radicale.send("DELETE", url, null, null)) {
			assertEquals(200, delete.code());
		}
		// With the newer token, the deletion appears as one entry flagged as deleted.
		Pair<List<CalDavEvent>, String> deletions = sardine.getEventsWithSyncToken2(calendar, changes.second);
		assertEquals(1, deletions.first.size());
		assertTrue(deletions.first.get(0).isDeleted());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		try {
			// A wrong password makes discovery fail with HTTP 401 Unauthorized.
			discover(sardine("wrong"));
			fail("a wrong password must be refused");
		} catch (SardineException e) {
			assertEquals(401, e.getStatusCode());
		}
	}
}
