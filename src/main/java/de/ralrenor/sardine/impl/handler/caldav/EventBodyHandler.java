/*
 * Fills in the iCalendar bodies of events the caller already holds, using a multistatus response
 * that carries calendar-data. Each response is matched to an event in the supplied list, by href
 * when one is present and by etag otherwise. The matched event gets the body and, if one is given,
 * the new etag. Responses that lack a body or cannot be matched are logged and skipped. The list
 * is never grown or shrunk; only its events change.
 */
package de.ralrenor.sardine.impl.handler.caldav;

import android.net.Uri;
import android.text.TextUtils;

import app.util.UriUtils;

import de.ralrenor.sardine.impl.handler.caldav.xml.MultiStatus;
import de.ralrenor.sardine.impl.handler.caldav.xml.Response;
import de.ralrenor.sardine.model.caldav.CalDavEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

public class EventBodyHandler extends CalDavResponseHandler<Void> {

    private static final Logger LOG3 = LoggerFactory.getLogger(EventBodyHandler.class);
    /**
     * Shared with the caller, whose events are updated in place.
     */
    private List<CalDavEvent> events;

    public EventBodyHandler(final List<CalDavEvent> allEvents) {
        this.events = allEvents;
    }

    /**
     * A linear scan that returns the first event whose etag equals the given one, or null.
     */
    private CalDavEvent findEventByEtag(final String etag) {
        for (final CalDavEvent e: this.events) {
            if (e.geteTag().equals(etag)) {
                return e;
            }
        }

        return null;
    }

    @Override
    public Void handleMultistatus(final MultiStatus multistatus) {
        for (final Response response: multistatus.getResponses()) {
            String etag = null;
            String body = null;
            final boolean hasHref = !TextUtils.isEmpty(response.getHref());

            // Only the first propstat is read, and only when it is a found one with a prop.
            if ((response.getPropStats().size() > 0) && !response.getPropStats().get(0).isNotFound() && (response.getPropStats().get(0).getProp() != null)) {
                etag = response.getPropStats().get(0).getProp().getText("getetag");
                body = response.getPropStats().get(0).getProp().getText("calendar-data");
            }

            // A response is skipped only when it lacks both an href and an etag, since then there
            // is nothing to match on.
            if (!hasHref && TextUtils.isEmpty(etag)) {
                LOG3.trace("No etag found or href found.");
                continue;
            }

            if (TextUtils.isEmpty(body)) {
                LOG3.error("No body found...");
                continue;
            } else {
                LOG3.info("Body size is: {}", body.length());
            }

            CalDavEvent ev;

            // Href matching takes precedence. The etag is used only when the response has no href.
            if (hasHref) {
                ev = this.findEventByHref(response.getHref());
                if (ev == null) {
                    // Retry with the URL-encoded last path segment
                    try {
                        // Any exception from parsing or encoding leaves ev null, which leads to
                        // the warning below.
                        String val = Uri.parse(response.getHref()).getLastPathSegment();
                        val = UriUtils.urlEncode(val);
                        ev = this.findEventByHref(val);
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            } else {
                ev = this.findEventByEtag(etag);
            }

            if (ev == null) {
                LOG3.warn("Could not find corresponding event...{}/{}", response.getHref(), etag);
                continue;
            }

            // The stored etag is replaced only when the response carries one. Otherwise the old
            // etag is kept alongside the new body.
            if (!TextUtils.isEmpty(etag)) {
                ev.seteTag(etag);
                LOG3.debug("Etag changed: {}, newetag: {}", ev.geteTag(), etag);
            }

            LOG3.info("Setting body to: {}", ev.geteTag());

            ev.setVevent(body);
        }

        return null;
    }

    /**
     * A substring match against each stored relative href, tried plain and with @ as %40. A bare
     * file name such as event.ics therefore matches /cal/event.ics, and the first event in list
     * order that contains it wins.
     */
    private CalDavEvent findEventByHref(final String href) {
        final String hrefEscaped = href.replace("@", "%40");
        for (final CalDavEvent e: this.events) {
            if (e.getRelativeHref().contains(href)) {
                return e;
            }

            if (e.getRelativeHref().contains(hrefEscaped)) {
                return e;
            }
        }
        return null;
    }
}
