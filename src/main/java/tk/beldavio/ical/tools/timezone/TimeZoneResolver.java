package tk.beldavio.ical.tools.timezone;

import android.content.Context;
import android.text.TextUtils;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.component.VTimeZone;

import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Preferences;

/**
 * Maps the time zones of an iCalendar file to zones the device knows, so the calendar provider gets
 * zone ids it can use. Chosen mappings are kept in the settings (Preferences' time-zone mappings).
 */
public class TimeZoneResolver {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.tools.timezone.TimeZoneResolver");

    private final TimeZoneRegistry registry;
    private final Context context;
    private final String defaultVTimezone;
    private TimeZone defaultTimeZone;

    public TimeZoneResolver(TimeZoneRegistry registry, Context context) {
        this(registry, context, null);
    }

    /**
     * @param defaultVTimezone iCalendar text holding the VTIMEZONE for floating times (a CalDAV
     *                         calendar's calendar-timezone), or null.
     */
    public TimeZoneResolver(TimeZoneRegistry registry, Context context, String defaultVTimezone) {
        this.registry = registry;
        this.context = context;
        this.defaultVTimezone = defaultVTimezone;
    }

    public TimeZoneRegistry getRegistry() {
        return registry;
    }

    public static boolean isUtc(String timeZoneId) {
        return timeZoneId != null && (timeZoneId.equalsIgnoreCase("UTC") || timeZoneId.equalsIgnoreCase("GMT")
                || timeZoneId.equalsIgnoreCase("Etc/UTC") || timeZoneId.equalsIgnoreCase("Etc/GMT") || timeZoneId.equals("Z"));
    }

    /**
     * @return the device's time zone.
     */
    public TimeZone getLocalTimeZone() {
        return registry.getTimeZone(java.util.TimeZone.getDefault().getID());
    }

    /**
     * @return the zone of the default VTIMEZONE, resolved to a known zone, or null when there is
     * none.
     */
    public TimeZone getDefaultTimeZone() throws TimeZoneNotFoundException {
        if (defaultTimeZone == null && !TextUtils.isEmpty(defaultVTimezone)) {
            try {
                Component component = new CalendarBuilder().build(new StringReader(defaultVTimezone))
                        .getComponent(Component.VTIMEZONE);
                if (component != null) {
                    defaultTimeZone = resolveTimeZone(new TimeZone((VTimeZone) component), System.currentTimeMillis());
                }
            } catch (TimeZoneNotFoundException e) {
                throw e;
            } catch (Exception e) {
                log.warn("Default time zone could not be read: {}", e.getMessage());
            }
        }
        return defaultTimeZone;
    }

    /**
     * A zone the device knows is kept. Any other zone is replaced by its stored mapping, by the
     * known zone whose id ends its id ("/mozilla.org/.../Europe/Berlin"), or by a known zone with
     * the same offsets at the given time (the device's zone first); the choice is stored.
     * Without a zone (a floating time) the device's zone is returned.
     */
    public TimeZone resolveTimeZone(TimeZone timeZone, long millis) throws TimeZoneNotFoundException {
        if (timeZone == null) {
            return getLocalTimeZone();
        }
        String id = timeZone.getID();
        List<String> knownIds = Arrays.asList(java.util.TimeZone.getAvailableIDs());
        if (knownIds.contains(id)) {
            return timeZone;
        }

        Preferences preferences = context != null ? PreferenceStore.getInstance(context) : null;
        if (preferences != null) {
            Map<String, String> mappings = preferences.getTimezoneMappingsMap();
            TimeZone mapped = mappings.containsKey(id) ? registry.getTimeZone(mappings.get(id)) : null;
            if (mapped != null) {
                return mapped;
            }
        }

        String found = null;
        for (String knownId : knownIds) {
            if (knownId.contains("/") && id.endsWith("/" + knownId)) {
                found = knownId;
                break;
            }
        }
        if (found == null) {
            java.util.TimeZone local = java.util.TimeZone.getDefault();
            if (sameOffsets(local, timeZone, millis)) {
                found = local.getID();
            } else {
                for (String knownId : java.util.TimeZone.getAvailableIDs(timeZone.getRawOffset())) {
                    if (sameOffsets(java.util.TimeZone.getTimeZone(knownId), timeZone, millis)) {
                        found = knownId;
                        break;
                    }
                }
            }
        }

        TimeZone resolved = found != null ? registry.getTimeZone(found) : null;
        if (resolved == null) {
            throw new TimeZoneNotFoundException(id);
        }
        log.info("Time zone {} mapped to {}", id, found);
        if (preferences != null) {
            preferences.setTimezoneMapping(id, found);
        }
        return resolved;
    }

    private static boolean sameOffsets(java.util.TimeZone known, java.util.TimeZone timeZone, long millis) {
        return known.getRawOffset() == timeZone.getRawOffset() && known.getOffset(millis) == timeZone.getOffset(millis)
                && known.useDaylightTime() == timeZone.useDaylightTime();
    }
}
