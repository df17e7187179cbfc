/*
 * Completes an iCal export by filling a Calendar from an EventIndex in a fixed order: time zone
 * components first, then recurrence post-processing, then the events themselves. Post-processing
 * walks the index's recurrence list. An entry whose TimeSpan end is nonzero becomes an edited
 * instance of a master event: it gets a RECURRENCE-ID and SEQUENCE 1, and the master loses the
 * matching EXDATE. An entry whose end is zero becomes an extra RDATE on the master. Both paths
 * find the master through the index maps, copy its UID onto the child and move the child just
 * after it in the shared event list, so events must be appended only after post-processing.
 */
package tk.beldavio.ical.model;

import android.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.util.ViewUtils;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RecurrenceId;
import net.fortuna.ical4j.model.property.Sequence;

import tk.beldavio.ical.tools.EventTools;

public class ExportFinalizer {
    private static final Logger logger = LoggerFactory.getLogger(ExportFinalizer.class.getCanonicalName());

    public static void finalizeExport(EventIndex eventIndex, Calendar calendar) {
        long startTime = System.currentTimeMillis();
        logger.debug("Started export finalizing…");

        addTimeZones(eventIndex, calendar);
        logger.debug("Added timezones…");

        postProcessEvents(eventIndex, calendar);
        logger.debug("Post processed…");

        addEventsToCalendar(eventIndex, calendar);

        logger.debug("Finished export finalizing {}ms…", System.currentTimeMillis() - startTime);
    }

    /**
     * Builds the RECURRENCE-ID from TimeSpan end. It is a UTC DateTime when the instance is not
     * all-day and the master's DTSTART is not a date-only value; otherwise it is a plain Date, so
     * the ID's value type follows the master. When no master is found the event is returned to the
     * caller unchanged.
     */
    private static void applyExdateEvent(EventIndex eventIndex, Pair<VEvent, EventIndex.TimeSpan> event) {
        Pair<VEvent, EventIndex.TimeSpan> master = findParentEvent(eventIndex, event);

        if (master == null) {
            return;
        }

        moveAfterParent(eventIndex, master, event);

        event.first.getUid().setValue(master.first.getUid().getValue());

        Date date;

        if (!event.second.allDay && !EventTools.isDateValue(master.first.getStartDate())) {
            DateTime dateTime = new DateTime(true);
            dateTime.setTime(event.second.end);
            date = dateTime;
        }
        else {
            date = new Date(event.second.end);
        }

        event.first.getProperties().add(new RecurrenceId(date));
        event.first.getProperties().add(new Sequence(1));

        // The master EXDATE entry equal to the new RECURRENCE-ID date is removed, so the
        // occurrence is replaced by this event rather than excluded; if several entries are equal,
        // only the last one seen is removed.
        ExDate exdate = (ExDate) master.first.getProperty(Property.EXDATE);

        if (exdate != null) {
            Object toRemove = null;
            for (Object exDate : exdate.getDates()) {
                if (date.equals(exDate)) {
                    toRemove = exDate;
                }
            }

            if (toRemove != null) {
                exdate.getDates().remove(toRemove);
            }

            // Drops the property instead of leaving an EXDATE with no values.
            if (exdate.getDates().size() == 0) {
                master.first.getProperties().remove(exdate);
            }
        }
    }

    /**
     * Turns an added occurrence into an RDATE on its master. A UTC RDATE is created on the master
     * if it has none, then the child's DTSTART, taken as milliseconds, is appended as a DateTime.
     * If the conversion fails it is only logged, and the child still keeps the master's UID and
     * its new position.
     */
    private static void applyRdateEvent(EventIndex eventIndex, Pair<VEvent, EventIndex.TimeSpan> event) {
        Pair<VEvent, EventIndex.TimeSpan> master = findParentEvent(eventIndex, event);

        if (master == null) {
            return;
        }

        moveAfterParent(eventIndex, master, event);

        // Copy UID of original to new event
        event.first.getUid().setValue(master.first.getUid().getValue());

        RDate rDate = (RDate) master.first.getProperty(Property.RDATE);

        if (rDate == null) {
            rDate = new RDate();
            rDate.setUtc(true);

            master.first.getProperties().add(rDate);
        }

        DtStart dtStart = event.first.getStartDate();

        try {
            rDate.getDates().add(new DateTime(EventTools.getPropertyMillis(dtStart)));
            logger.debug("Successfully added rdate to original event, originalInstanceTime[{}]-originalId[{}]",
                    event.second.end, event.second.start);
        }
        catch (Exception e) {
            logger.error("rdate could not be converted to utc.", e);
        }
    }

    /**
     * Dispatches on TimeSpan end: nonzero means the entry stands for an existing occurrence at
     * that time (exdate path), and zero means it has none (rdate path). Entries are handled in
     * list order, and each one may reorder the event list.
     */
    private static void postProcessEvents(EventIndex eventIndex, Calendar calendar) {
        for (Pair<VEvent, EventIndex.TimeSpan> recurrences : eventIndex.getRecurrences()) {
            if (recurrences.second.end != 0) {
                logger.debug("Found exdate event.");
                applyExdateEvent(eventIndex, recurrences);
            }
            else {
                logger.debug("Found rdate event.");
                applyRdateEvent(eventIndex, recurrences);
            }
        }
    }

    // Moves the event directly behind its parent in the event list
    private static void moveAfterParent(EventIndex eventIndex, Pair<VEvent, EventIndex.TimeSpan> master, Pair<VEvent, EventIndex.TimeSpan> event) {
        // Both positions are found by identity rather than equals. b is the slot just after the
        // master.
        int a = ViewUtils.indexOfByIdentity(event, eventIndex.getEvents());
        int b = ViewUtils.indexOfByIdentity(master, eventIndex.getEvents()) + 1;

        // When a equals b the event already directly follows its master and nothing moves.
        if (a != b) {
            eventIndex.getEvents().remove(a);
            // Removing the event shifts later items left. Example: event at 1, master at 4, so b =
            // 5; after removing index 1 the master is at 3, so the event is inserted at b - 1 = 4.
            // With the event at 5 and the master at 1, b = 2 is unaffected.
            if (b > a) {
                eventIndex.getEvents().add(b - 1, event);
            }
            else {
                eventIndex.getEvents().add(b, event);
            }
        }
    }

    /**
     * Looks the master up by TimeSpan start in the by-time map and falls back to the by-UID map. A
     * result that is the same pair as the event counts as not found, so an event is never linked
     * to itself.
     */
    private static Pair<VEvent, EventIndex.TimeSpan> findParentEvent(EventIndex eventIndex, Pair<VEvent, EventIndex.TimeSpan> event) {
        Pair<VEvent, EventIndex.TimeSpan> parent = eventIndex.getByTime().get(event.second.start);

        logger.debug("original_id: {}, uuid: {}", event.second.start, event.first.getUid().getValue());

        if (parent == null) {
            parent = eventIndex.getByUid().get(event.first.getUid().getValue());
        }

        if (parent == null || parent == event) {
            logger.error("Could not find parent event.");
            return null;
        }

        return parent;
    }

    /**
     * Called first by finalizeExport, so every collected time zone is added as a VTIMEZONE before
     * any event.
     */
    private static void addTimeZones(EventIndex eventIndex, Calendar calendar) {
        ComponentList componentsTimezone = calendar.getComponents();

        for (TimeZone timeZone : eventIndex.getTimeZones()) {
            componentsTimezone.add(timeZone.getVTimeZone());
        }
    }

    /**
     * Appends the VEvents in the list's current order. The logged size is the calendar's whole
     * component count, which includes the time zones added earlier.
     */
    private static void addEventsToCalendar(EventIndex eventIndex, Calendar calendar) {
        ComponentList components = calendar.getComponents();

        for (Pair<VEvent, EventIndex.TimeSpan> event : eventIndex.getEvents()) {
            components.add(event.first);
        }

        logger.debug("Added {} events to calendar. Postprocessed: {}",
                components.size(), eventIndex.getRecurrences().size());
    }
}
