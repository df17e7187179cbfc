package tk.beldavio.ical.processor;

import java.util.TimeZone;

import net.fortuna.ical4j.model.component.VEvent;

/**
 * Told when an event is imported in another time zone than the one it carried (null: floating).
 */
public interface EventTimeZoneListener {

    void onTimeZonesChanged(VEvent event, TimeZone originalTimezone, TimeZone insertTimeZone);
}
