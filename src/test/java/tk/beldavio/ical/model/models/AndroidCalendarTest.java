/*
 * Creates calendars in the calendar provider that Host prepares, using AndroidCalendarBuilder, and
 * loads them back through CalendarTools. It checks that every field survives the provider, a
 * Parcel and JSON. It also checks how numeric access levels map to AccessLevel. Host.setUpCalendar
 * runs before each test, before the context is taken.
 */
package tk.beldavio.ical.model.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tk.beldavio.ical.model.models.AndroidCalendar.AccessLevel;
import tk.beldavio.ical.testing.Host;
import tk.beldavio.ical.tools.CalendarTools;

@RunWith(RobolectricTestRunner.class)
public class AndroidCalendarTest {
	private Context context;

	@Before
	public void setUp() {
		Host.setUpCalendar();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Every builder field is set, so a field lost on its way through the provider fails one of the
	 * checks. The new row's id is the last path segment of the uri the builder returns.
	 */
	private AndroidCalendar create(AccessLevel level) {
		Uri uri = new AndroidCalendar.AndroidCalendarBuilder().setAccountName("me@example.org")
				.setAccountType("tk.beldavio.icalimportexport.free").setName("work").setDisplayName("Work")
				.setColor(0x00336699).setOwner("owner@example.org").setVisible(false).setSynced(true)
				.setKeepCaldavProps(true).setUsername("me").setUrl("https://dav.example.org/work/")
				.setAllowEmailReminders(true).setAccessLevel(level).create(context);
		return CalendarTools.loadCalendarById(context, Long.parseLong(uri.getLastPathSegment()));
	}

	@Test
	public void builderCalendarIsReadBackWithItsFields() {
		AndroidCalendar calendar = create(AccessLevel.OWNER);

		assertEquals("work", calendar.getName());
		assertEquals("Work", calendar.getDisplayName());
		// getColor returns the stored value with a zero alpha byte, 0x00336699, while
		// getDisplayColor returns it fully opaque, 0xFF336699.
		assertEquals(0x00336699, calendar.getColor());
		assertEquals(0xFF336699, calendar.getDisplayColor());
		assertEquals("owner@example.org", calendar.getOwnerAccount());
		assertFalse(calendar.isVisible());
		assertTrue(calendar.isSynced());
		assertTrue(calendar.isKeepCaldavProps());
		assertEquals("me@example.org", calendar.getAccountName());
		assertEquals("tk.beldavio.icalimportexport.free", calendar.getAccountType());
		assertEquals("me", calendar.getUsername());
		assertEquals("https://dav.example.org/work/", calendar.getUrl());
		assertTrue(calendar.supportsEmailReminders());
		// The calendar counts as CALDAV; it was created with a url and a username.
		assertEquals(AndroidCalendar.TYPE.CALDAV, calendar.getType());
		// the CalDAV url is the column the app's own lookup goes by
		assertEquals(calendar, CalendarTools.findCalendar(context, "me@example.org",
				"tk.beldavio.icalimportexport.free", "https://dav.example.org/work/"));
		// A builder holding only a display name updates just that column, returns true, and the
		// change shows on a fresh load.
		assertTrue(new AndroidCalendar.AndroidCalendarBuilder().setDisplayName("Renamed").update(calendar, context));
		assertEquals("Renamed", CalendarTools.loadCalendarById(context, calendar.getId()).getDisplayName());
	}

	@Test
	public void parcelAndJsonKeepEveryField() throws Exception {
		AndroidCalendar calendar = create(AccessLevel.EDITOR);
		// The event count is set before serialising, so it must also survive both copies.
		calendar.setEventCount(7);
		String json = calendar.toJson().toString();

		Parcel parcel = Parcel.obtain();
		calendar.writeToParcel(parcel, 0);
		// Writing leaves the parcel's position at its end, so it must be rewound to 0 before
		// createFromParcel reads it.
		parcel.setDataPosition(0);
		AndroidCalendar parcelled = AndroidCalendar.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Comparing the JSON text checks every serialised field at once.
		assertEquals(json, parcelled.toJson().toString());
		assertEquals(calendar.getDisplayColor(), parcelled.getDisplayColor());

		AndroidCalendar fromJson = AndroidCalendar.fromJson(new JSONObject(json));
		assertEquals(json, fromJson.toJson().toString());
		assertEquals(calendar.getDisplayColor(), fromJson.getDisplayColor());
	}

	@Test
	public void accessLevelMapsFromProviderNumbers() {
		AndroidCalendar readOnly = create(AccessLevel.READ);
		assertEquals(AccessLevel.READ, readOnly.getAccessLevel());
		assertTrue(readOnly.isReadOnly());
		// READ gives a read-only calendar, and CONTRIBUTOR does not.
		assertFalse(create(AccessLevel.CONTRIBUTOR).isReadOnly());

		// a number between two levels gives the lower one
		assertEquals(AccessLevel.EDITOR, AccessLevel.fromLevel(650));
	}
}
