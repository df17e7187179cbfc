/*
 * Extracts a principal's calendar home sets, the calendars it may proxy-read or proxy-write, and
 * its calendar user address from a multistatus response. Only responses whose href contains the
 * principal name are examined. Within those, every found propstat with a prop contributes. Each
 * home and proxy href is resolved against the principal's full URL before it is added to the
 * CalendarHomeAndProxy result. getHrefs collects the non-empty text of the nested href elements
 * under a named property.
 */
package de.ralrenor.sardine.impl.handler.caldav;

import android.text.TextUtils;

import app.util.UriUtils;

import de.ralrenor.sardine.impl.handler.caldav.xml.MultiStatus;
import de.ralrenor.sardine.impl.handler.caldav.xml.Prop;
import de.ralrenor.sardine.impl.handler.caldav.xml.PropStat;
import de.ralrenor.sardine.impl.handler.caldav.xml.Response;
import de.ralrenor.sardine.model.caldav.CalDavPrincipal;
import de.ralrenor.sardine.model.caldav.CalendarHomeAndProxy;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CalendarHomeHandler extends CalDavResponseHandler<CalendarHomeAndProxy> {

    private URI baseUri;
    private CalDavPrincipal principal;

    public CalendarHomeHandler(final CalDavPrincipal principal) {
        // The base for resolving relative hrefs, so /calendars/user/ becomes an absolute URL on
        // the principal's host.
        this.baseUri = UriUtils.parseUri(principal.getFullPrincipalName());
        this.principal = principal;
    }

    @Override
    public CalendarHomeAndProxy handleMultistatus(final MultiStatus multistatus) {
        final CalendarHomeAndProxy result = new CalendarHomeAndProxy();
        for (final Response response: multistatus.getResponses()) {
            // This is a substring test: any href that contains the principal name passes.
            // Responses with no href are skipped.
            if ((response.getHref() == null) || !response.getHref().contains(this.principal.getPrincipalName())) {
                continue;
            }

            if (response.getPropStats().isEmpty()) {
                continue;
            }

            for (final PropStat propStat: response.getPropStats()) {
                if (propStat.isNotFound() || (propStat.getProp() == null)) {
                    continue;
                }

                for (final String url: this.getHrefs(propStat, "calendar-home-set", "href")) {
                    result.addCalendarHomeSet(UriUtils.resolveUriAsString(this.baseUri, url));
                }

                for (final String url: this.getHrefs(propStat, "calendar-proxy-read-for", "href")) {
                    result.addCalendarReadProxy(UriUtils.resolveUriAsString(this.baseUri, url));
                }

                for (final String url: this.getHrefs(propStat, "calendar-proxy-write-for", "href")) {
                    result.addCalendarWriteProxy(UriUtils.resolveUriAsString(this.baseUri, url));
                }

                for (final String url: this.getHrefs(propStat, "calendar-user-address-set", "href")) {
                    if (url.startsWith("mailto:")) {
                        final String mailAddress = url.substring(url.indexOf(":") + 1);
                        result.setMailto(mailAddress);
                        break;
                    } else {
                        result.setMailto(url);
                    }
                }
            }
        }

        return result;
    }

    /**
     * When findValues returns null, an empty list comes back. Values with empty text are left out,
     * so callers never resolve an empty href.
     */
    private List<String> getHrefs(final PropStat ps, final String... name) {
        ArrayList<String> result = new ArrayList<>();
        List<Prop.PropValue> vals = ps.getProp().findValues(name);
        if (vals == null) {
            return result;
        }

        for (Prop.PropValue val : vals) {
            if (!TextUtils.isEmpty(val.getText())) {
                result.add(val.getText());
            }
        }

        return result;
    }
}
