/*
 * Builds the list of usable calendars from a multistatus response to a collection listing. For
 * each response, the props of every found propstat are copied into a new CalDavCalendar, and the
 * privileges are fed to a WritePermissionChecker. A response is kept only if resourcetype includes
 * calendar, VEVENT is supported (unless allowMissingVEvent is set), and its URL is not a
 * calendar-proxy-read or calendar-proxy-write collection. A missing display name is filled in from
 * the last path segment.
 */
package de.ralrenor.sardine.impl.handler.caldav;

import android.text.TextUtils;

import app.util.UriUtils;

import de.ralrenor.sardine.impl.handler.caldav.xml.MultiStatus;
import de.ralrenor.sardine.impl.handler.caldav.xml.Prop;
import de.ralrenor.sardine.impl.handler.caldav.xml.PropStat;
import de.ralrenor.sardine.impl.handler.caldav.xml.Response;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

public class CalendarListHandler extends CalDavResponseHandler<List<CalDavCalendar>> {

    private static final Logger LOG2 = LoggerFactory.getLogger(CalendarListHandler.class);
    private URI baseUri;
    /**
     * When true, calendars whose supported-calendar-component-set lacks VEVENT are kept as well.
     */
    private boolean allowMissingVEvent;

    public CalendarListHandler(final String baseUri, final boolean allowMissingVEvent) {
        this.baseUri = UriUtils.parseUri(baseUri);
        this.allowMissingVEvent = allowMissingVEvent;
    }

    @Override
    public List<CalDavCalendar> handleMultistatus(final MultiStatus multistatus) {
        final List<CalDavCalendar> calendars = new LinkedList<CalDavCalendar>();

        for (final Response response: multistatus.getResponses()) {
            // The calendar, the resource flag, the checker and the VEVENT flag are all created per
            // response, so nothing carries over between responses.
            final CalDavCalendar c = new CalDavCalendar(this.baseUri);
            boolean hasResourceTypeAndSvc = false;
            final WritePermissionChecker w = new WritePermissionChecker();

            boolean hasSupportedVEvent = false;
            for (final PropStat propStat: response.getPropStats()) {
                if (propStat.isNotFound() || (propStat.getProp() == null)) {
                    continue;
                }

                final Prop prop = propStat.getProp();

                String color = prop.getText("calendar-color");
                // The last two characters move to the front after the hash, turning #RRGGBBAA into
                // #AARRGGBB. For example, #11223344 becomes #44112233. Shorter values such as
                // #112233 pass through unchanged.
                if ((color != null) && (color.length() >= 9)) {
                    final int l = color.length();
                    color = "#" + color.substring(l - 2, l) + color.substring(1, l - 2);
                }
                // With several found propstats, each one's values replace those of the one before
                // it.
                c.setCalendarColor(color);
                c.setDisplayName(prop.getText("displayname"));
                c.setDefaultVTimeZone(prop.getText("calendar-timezone"));
                c.setSyncToken(prop.getText("sync-token"));
                c.setcTag(prop.getText("getctag"));
                c.setUrl(response.getHref());
                // This flag is overwritten by each propstat, so the last one decides. The VEVENT
                // flag, once true, stays true.
                hasResourceTypeAndSvc = prop.hasValue("resourcetype", "calendar");

                final List<Prop.PropValue> comp = prop.findValues("supported-calendar-component-set", "comp");

                for (final Prop.PropValue propValue: comp) {
                    if (TextUtils.equals("VEVENT", propValue.getAttribute("name"))) {
                        hasSupportedVEvent = true;
                        break;
                    }
                }

                w.parsePrivileges(prop);
            }

            if (!hasResourceTypeAndSvc) {
                LOG2.debug("Did not find resource calendar.");
                continue;
            }

            // The fallback name is the href's last segment, ignoring one trailing slash, so
            // /calendars/user/work/ gives work. Any exception here, such as a null URL, gives
            // Unknown.
            if (TextUtils.isEmpty(c.getDisplayName())) {
                try {
                    String url = c.getUrl();
                    if (url.endsWith("/")) {
                        url = url.substring(0, url.length() - 1);
                    }
                    final int i = url.lastIndexOf("/");
                    final String substring = url.substring(i + 1);
                    c.setDisplayName(substring);
                } catch (final Exception ex) {
                    c.setDisplayName("Unknown");
                }
            }

            if (!hasSupportedVEvent && !this.allowMissingVEvent) {
                LOG2.debug("No vevent support");
                continue;
            }

            // Proxy collections are dropped even when they pass every other check.
            if (c.getFullUrl().endsWith("calendar-proxy-read/") || c.getFullUrl().endsWith("calendar-proxy-write/")) {
                continue;
            }

            c.setCanWrite(w.canWrite());

            calendars.add(c);
        }

        return calendars;
    }

}
