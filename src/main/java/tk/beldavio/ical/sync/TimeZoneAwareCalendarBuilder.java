/*
 * Parses iCalendar text while reusing VTIMEZONE components that earlier calls on the same builder
 * already parsed. parseCalendar cuts every time zone block whose exact text is in the cache out of
 * the input and parses the rest. The overridden onCalendarStarted adds the cached zones back to
 * the new calendar, and newly parsed zones are then stored under the text of their block. The
 * cache and the found list live on the instance, so calls on one builder must not overlap.
 */
package tk.beldavio.ical.sync;

import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VTimeZone;

class TimeZoneAwareCalendarBuilder extends CalendarBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger("tk.beldavio.ical.sync.TimeZoneAwareCalendarBuilder");
    /**
     * DOTALL lets a block span lines, and the lazy .*? stops at the first END:VTIMEZONE, so each
     * block is matched on its own.
     */
    private Pattern timeZonePattern = Pattern.compile("BEGIN:VTIMEZONE.*?END:VTIMEZONE", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Keyed by the full block text, so a zone is reused only when its block is identical in every
     * character.
     */
    private Map<String, VTimeZone> timeZoneCache = new HashMap<>();
    private List<VTimeZone> foundTimeZones = new ArrayList<>();

    public Calendar parseCalendar(String data) throws IOException, ParserException {
        // Cleared on each call so that zones from an earlier parse are not added to this calendar.
        foundTimeZones.clear();

        Matcher matcher = timeZonePattern.matcher(data);

        // Time zones parsed before are cut out of the data and re-added from the cache once parsing starts.
        List<String> exeptParts = new ArrayList<>();
        List<String> parseParts = new ArrayList<>();
        while (matcher.find()) {
            String part = matcher.group();
            VTimeZone cached = timeZoneCache.get(part);
            if (cached != null) {
                foundTimeZones.add(cached);
                exeptParts.add(part);
            } else {
                parseParts.add(part);
            }
        }

        for (String e : exeptParts) {
            // replace removes every copy of the block, so a zone repeated in the input is dropped
            // each time it appears.
            data = data.replace(e, "");
        }

        // Only blocks missing from the cache are parsed here; the cached zones come back through
        // onCalendarStarted.
        Calendar calendar = build(new ByteArrayInputStream(data.getBytes("UTF-8")));

        // Caching runs only when some block was not cached. Each parsed zone with a TZID is stored
        // under every uncached block that carries its TZID line; a zone without an id is logged
        // and not cached.
        if (parseParts.size() > 0) {
            @SuppressWarnings("unchecked")
            List<VTimeZone> calendarTimeZones = calendar.getComponents("VTIMEZONE");

            if (calendarTimeZones != null) {
                for (VTimeZone tz : calendarTimeZones) {
                    String tzId = tz.getTimeZoneId() != null ? tz.getTimeZoneId().getValue() : null;
                    if (TextUtils.isEmpty(tzId)) {
                        LOGGER.error("Timezone not found\u2026");
                    } else {
                        for (String part : parseParts) {
                            // A block is tied to a parsed zone by its whole TZID line. For example, zone id
                            // Europe/Berlin matches a block that has the line "TZID:Europe/Berlin".
                            if (Pattern.compile("(?m)^TZID:" + Pattern.quote(tzId) + "\\r?$").matcher(part).find()) {
                                timeZoneCache.put(part, tz);
                            }
                        }
                    }
                }
            }
        }
        return calendar;
    }

    /**
     * Adds the zones collected by the current parseCalendar call to the calendar being built.
     */
    @Override
    public void onCalendarStarted(Calendar c) {
        if (foundTimeZones != null) {
            for (VTimeZone tz : foundTimeZones) {
                //noinspection unchecked
                c.getComponents().add(tz);
            }
        }
    }
}
