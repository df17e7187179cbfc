/*
 * Turns a multistatus listing of one calendar collection into event stubs, paired with the sync
 * token the server returned. handleMultistatus skips the entry for the collection itself. It gives
 * every other entry either its etag or a deleted mark, and it resolves the entry's href against
 * the calendar's full URL. Event bodies are not read here; these stubs carry only identity and
 * version.
 */
package de.ralrenor.sardine.impl.handler.caldav;

import android.text.TextUtils;
import android.util.Pair;

import app.util.UriUtils;

import de.ralrenor.sardine.impl.handler.caldav.xml.MultiStatus;
import de.ralrenor.sardine.impl.handler.caldav.xml.Response;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;
import de.ralrenor.sardine.model.caldav.CalDavEvent;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CalendarEventsHandler extends CalDavResponseHandler<Pair<List<CalDavEvent>, String>> {

    private CalDavCalendar calendar;

    public CalendarEventsHandler(final CalDavCalendar calendar) {
        this.calendar = calendar;
    }

    @Override
    public Pair<List<CalDavEvent>, String> handleMultistatus(final MultiStatus multistatus) {
        final URI u = UriUtils.parseUri(this.calendar.getFullUrl());
        // The at sign is swapped for %40 on both the collection URL and each href, so
        // .../user@host/cal/ and .../user%40host/cal/ are treated as the same collection when
        // checking for the self entry.
        final String fullUrl = this.calendar.getFullUrl().replace("@", "%40");
        final List<CalDavEvent> l = new ArrayList<CalDavEvent>();
        final String syncToken = multistatus.getSyncToken();

        for (final Response response: multistatus.getResponses()) {
            if (TextUtils.isEmpty(response.getHref())) {
                continue;
            }

            String href = response.getHref().replace("@", "%40");
            if (this.calendar.getFullUrl().endsWith(href) || fullUrl.endsWith(href)) {
                // This means the response was the calendar itself
                continue;
            }

            final CalDavEvent ev = new CalDavEvent();

            // Only the first propstat's getetag is read. An entry with propstats that is not
            // reported as not found must have an etag, or it is dropped entirely. An entry that is
            // not found, or has no propstats, is kept but marked deleted.
            if (!response.getPropStats().isEmpty() && !response.isNotFound()) {
                final String etag = response.getPropStats().get(0).getProp().getText("getetag");
                if (etag == null) {
                    continue;
                }

                ev.seteTag(etag);
            } else {
                ev.setDeleted();
            }

            // The relative href keeps the %40 replacement. The absolute href is resolved against
            // the URI parsed from the calendar URL before the loop.
            ev.setRelativeHref(href);
            ev.setAbsoluteHref(UriUtils.resolveUriAsString(u, href));
            l.add(ev);
        }

        return new Pair<List<CalDavEvent>, String>(l, syncToken);
    }

}
