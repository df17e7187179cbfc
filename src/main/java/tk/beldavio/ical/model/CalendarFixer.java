/*
 * Rewrites floating date-time recurrence IDs as UTC values for overriding events whose UID also
 * belongs to an all-day event that has no recurrence ID. The work is done in two passes over the
 * calendar's VEVENT list: the first maps UIDs to those all-day master events, and the second
 * adjusts the matching overrides in place.
 */
package tk.beldavio.ical.model;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DateProperty;

import tk.beldavio.ical.tools.EventTools;

public class CalendarFixer {
	private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.model.CalendarFixer");

	public static void fix(Calendar calendar) {
		if (calendar == null) return;
		ComponentList events = calendar.getComponents("VEVENT");
		// With fewer than two events there cannot be both a master and an override, so nothing is
		// scanned.
		if (events == null || events.size() <= 1) return;
		fixRecurrenceIds(events);
	}

	@SuppressWarnings("unchecked")
	private static void fixRecurrenceIds(ComponentList events) {
		Map<String, VEvent> allDayEvents = new HashMap<String, VEvent>();
		for (VEvent event : (Iterable<VEvent>) events) {
			if (event.getRecurrenceId() == null && EventTools.isDateValue(event.getStartDate())) {
				String uid = EventTools.getEventUid(event);
				if (uid == null) continue;
				// If several all-day masters share a UID, the later one replaces the earlier, but
				// only the key matters for the second pass.
				allDayEvents.put(uid, event);
			}
		}

		// Without any all-day master, no override can qualify, so the second pass is skipped.
		if (allDayEvents.size() == 0) return;

		for (VEvent event : (Iterable<VEvent>) events) {
			if (event.getRecurrenceId() == null) continue;
			String uid = EventTools.getEventUid(event);
			if (uid == null || !allDayEvents.containsKey(uid)) continue;

			DateProperty recId = event.getRecurrenceId();
			Date date = recId.getDate();
			// Date-only recurrence IDs are left unchanged; only DateTime values are rewritten.
			if (!(date instanceof DateTime)) continue;

			DateTime dateValue = (DateTime) date;

			// Values that are already UTC or tied to a time zone are anchored and are not touched;
			// only floating values continue.
			if (dateValue.isUtc() || dateValue.getTimeZone() != null) continue;
			DateTime result = new DateTime(true);
			try {
				// The floating value's text form is parsed with the format from EventTools, and
				// the resulting instant is stored in a UTC DateTime on the same property.
				result.setTime(EventTools.getDateFormat().parse(dateValue.toString()).getTime());
				recId.setDate(result);
				LOG.debug("DATETIME: {}", result);
			} catch (ParseException e) {
				// On a parse failure the recurrence ID keeps its old value and processing moves on
				// to the next event.
				LOG.error("Recurrence id could not be fixed: {}", e.getMessage());
			}
		}
	}

}
