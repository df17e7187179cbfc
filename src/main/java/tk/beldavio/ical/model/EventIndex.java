/*
 * Collects VEvents for later lookup, pairing each one with an optional TimeSpan and registering
 * time zones by ID. Plain events go into the events list and are indexed by UID and by a
 * caller-supplied time, with no span. Recurrence instances are added to both events and
 * recurrences with a span, but are not indexed. The getters return the live collections, so
 * changes made by callers affect the index.
 */
package tk.beldavio.ical.model;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.component.VEvent;

public class EventIndex {

	private List<Pair<VEvent, TimeSpan>> events = new ArrayList<Pair<VEvent, TimeSpan>>();
	private List<Pair<VEvent, TimeSpan>> recurrences = new ArrayList<Pair<VEvent, TimeSpan>>();
	private Map<String, TimeZone> timeZones = new HashMap<String, TimeZone>();
	/**
	 * Keyed by the time passed to addEvent; a second event with the same time replaces the first.
	 */
	private Map<Long, Pair<VEvent, TimeSpan>> byTime = new HashMap<Long, Pair<VEvent, TimeSpan>>();
	private Map<String, Pair<VEvent, TimeSpan>> byUid = new HashMap<String, Pair<VEvent, TimeSpan>>();

	public List<Pair<VEvent, TimeSpan>> getEvents() {
		return events;
	}

	public Map<Long, Pair<VEvent, TimeSpan>> getByTime() {
		return byTime;
	}

	public List<Pair<VEvent, TimeSpan>> getRecurrences() {
		return recurrences;
	}

	public Collection<TimeZone> getTimeZones() {
		return timeZones.values();
	}

	public Map<String, Pair<VEvent, TimeSpan>> getByUid() {
		return byUid;
	}

	public void addEvent(VEvent event, long time) {
		Pair<VEvent, TimeSpan> pair = new Pair<VEvent, TimeSpan>(event, null);
		events.add(pair);
		index(pair, time);
	}

	public void addRecurrence(VEvent event, long time, long start, long end, boolean allDay) {
		Pair<VEvent, TimeSpan> pair = new Pair<VEvent, TimeSpan>(event, new TimeSpan(start, end, allDay));
		// Recurrence instances stay out of byUid and byTime, so they cannot replace the master
		// event entries that share their UID.
		events.add(pair);
		recurrences.add(pair);
	}

	private void index(Pair<VEvent, TimeSpan> pair, long time) {
		// The event must carry a UID property; a repeated UID replaces the earlier entry in byUid,
		// while both remain in events.
		byUid.put(pair.first.getUid().getValue(), pair);
		byTime.put(time, pair);
	}

	public void addTimeZone(TimeZone timeZone) {
		// A time zone with an ID already stored replaces the earlier one.
		timeZones.put(timeZone.getID(), timeZone);
	}

	/**
	 * Start, end and all-day flag of one recurrence instance, filled in by addRecurrence.
	 */
	public class TimeSpan {
		public long start;
		public long end;
		public boolean allDay;

		public TimeSpan(long start, long end, boolean allDay) {
			this.start = start;
			this.end = end;
			this.allDay = allDay;
		}
	}
}
