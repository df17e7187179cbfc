/*
 * Builds three sets of calendar column names on first request and keeps one static instance of
 * each. The event keys hold reminder, attendee and event columns for flags, times and status. The
 * calendar keys hold attendee identity plus the text and recurrence columns. The pending set
 * starts empty. Every getter returns the same mutable HashSet each time, so whatever a caller adds
 * stays for the life of the process. Building a set reads the static names of Reminder,
 * AttendeeColumns and EventColumns, which first runs their SDK-dependent initialisation.
 */
package tk.beldavio.ical.model.models;

import java.util.HashSet;
import java.util.Set;

public class EventColumnSets {
	private static Set<String> eventKeys;

	private static Set<String> calendarKeys;

	private static Set<String> pendingKeys;

	/**
	 * Nothing here fills this set, so it holds only what callers add to the shared instance.
	 */
	public static Set<String> getPendingKeys() {
		if (pendingKeys == null) {
			pendingKeys = new HashSet<String>();
		}

		return pendingKeys;
	}

	public static Set<String> getEventKeys() {
		if (eventKeys == null) {
			eventKeys = new HashSet<String>();

			eventKeys.add(Reminder.ID);
			eventKeys.add(Reminder.EVENT_ID);
			eventKeys.add(Reminder.METHOD);
			eventKeys.add(Reminder.MINUTES);

			eventKeys.add(AttendeeColumns.ATTENDEE_RELATIONSHIP);
			eventKeys.add(AttendeeColumns.ATTENDEE_STATUS);
			eventKeys.add(AttendeeColumns.ATTENDEE_TYPE);

			eventKeys.add(EventColumns.HAS_EXTENDED_PROPERTIES);
			eventKeys.add(EventColumns.ORIGINAL_EVENT);
			eventKeys.add(EventColumns.GUESTS_CAN_MODIFY);

			eventKeys.add(EventColumns.HAS_ALARM);
			eventKeys.add(EventColumns.STATUS);

			eventKeys.add(EventColumns.ORIGINAL_INSTANCE_TIME);

			eventKeys.add(EventColumns.DTSTART);
			eventKeys.add(EventColumns.DTEND);

			eventKeys.add(EventColumns.ALL_DAY);
			eventKeys.add(EventColumns.HAS_ATTENDEE_DATA);
		}

		return eventKeys;
	}

	public static Set<String> getCalendarKeys() {
		if (calendarKeys == null) {
			calendarKeys = new HashSet<String>();

			calendarKeys.add(AttendeeColumns.ATTENDEE_EMAIL);
			calendarKeys.add(AttendeeColumns.ATTENDEE_NAME);

			calendarKeys.add(EventColumns.RDATE);
			calendarKeys.add(EventColumns.EXDATE);
			calendarKeys.add(EventColumns.EXRULE);
			calendarKeys.add(EventColumns.RRULE);
			// UID_2445 is null below API 17. It is added only when the platform has that column,
			// which keeps a null key out of the set.
			if (EventColumns.UID_2445 != null) {
				calendarKeys.add(EventColumns.UID_2445);
			}
			calendarKeys.add(EventColumns.DURATION);
			calendarKeys.add(EventColumns.END_TIMEZONE);
			calendarKeys.add(EventColumns.TIMEZONE);
			calendarKeys.add(EventColumns.LOCATION);
			calendarKeys.add(EventColumns.TITLE);
			calendarKeys.add(EventColumns.DESCRIPTION);
			calendarKeys.add(EventColumns.ORGANIZER);
		}

		return calendarKeys;
	}
}
