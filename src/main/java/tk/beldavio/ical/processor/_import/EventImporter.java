/*
 * Loads the VEVENT components of an iCalendar object into a list sorted by RecurrenceComparator,
 * then records, for each stored event, its ContentValues by id and, for master events, the id by
 * UID. loadEvents must run before eventCount or getEvents, because the list is null until then.
 */
package tk.beldavio.ical.processor._import;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Uid;

public class EventImporter {

    private List<VEvent> events;
    private Map<Long, ContentValues> valuesById = new HashMap<>();
    /**
     * Filled only through registerEvent; a second master event with the same UID replaces the
     * earlier id.
     */
    private Map<String, Long> idByUid = new HashMap<>();
    private Calendar calendar;

    public EventImporter(Calendar calendar) {
        this.calendar = calendar;
    }

    private void addEvents(ComponentList components) {
        for(VEvent component : (Iterable<VEvent>) components) {
            events.add(component);
        }

        sortEvents();
    }

    private void sortEvents() {
        // Sorts the list in place, passing this importer to the comparator.
        java.util.Collections.sort(events, new RecurrenceComparator(this));
    }

    public int eventCount() {
        return events.size();
    }

    public Map<Long, ContentValues> getValuesById() {
        return valuesById;
    }

    public Iterable<VEvent> getEvents() {
        return events;
    }

    public Map<String, Long> getIdByUid() {
        return idByUid;
    }

    /**
     * Each call builds a new list, so earlier events are dropped; with no VEVENT components the
     * list is empty, not null.
     */
    public void loadEvents() {
        ComponentList eventComponents = calendar.getComponents("VEVENT");
        if (eventComponents != null && eventComponents.size() > 0) {
            this.events = new ArrayList<>(eventComponents.size());
            addEvents(eventComponents);
        } else {
            this.events = new ArrayList<>(0);
        }
    }

    public void registerEvent(long id, ContentValues values, VEvent event) {
        valuesById.put(id, values);
        {
            // Only master events (no recurrence id) are indexed by their UID
            if(event.getRecurrenceId() == null) {
                Uid uid = event.getUid();
                if(uid != null && !TextUtils.isEmpty(uid.getValue())) {
                    idByUid.put(uid.getValue(), id);
                }
            }
        }
    }

    public void clear() {
    }
}
