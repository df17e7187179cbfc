/*
 * Refreshes one existing CalDavCalendar in place from a multistatus response with its properties,
 * and returns nothing. It applies the same colour reordering, display-name fallback and
 * write-permission check as the listing handler, but with no resource-type or component filtering.
 * If several responses arrive, each one writes into the same calendar in turn, so the last one
 * wins.
 */
package de.ralrenor.sardine.impl.handler.caldav;

import android.text.TextUtils;

import de.ralrenor.sardine.impl.handler.caldav.xml.MultiStatus;
import de.ralrenor.sardine.impl.handler.caldav.xml.Prop;
import de.ralrenor.sardine.impl.handler.caldav.xml.PropStat;
import de.ralrenor.sardine.impl.handler.caldav.xml.Response;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;

public class CalendarPropertiesHandler extends CalDavResponseHandler<Void> {

    private CalDavCalendar calendar;

    public CalendarPropertiesHandler(final CalDavCalendar calendar) {
        this.calendar = calendar;
    }

    @Override
    public Void handleMultistatus(final MultiStatus multistatus) {
        for (final Response response: multistatus.getResponses()) {
            // A fresh checker per response, so canWrite reflects only that response's privileges.
            final WritePermissionChecker w = new WritePermissionChecker();
            for (final PropStat propStat: response.getPropStats()) {
                if (propStat.isNotFound() || (propStat.getProp() == null)) {
                    continue;
                }

                final Prop prop = propStat.getProp();

                String color = prop.getText("calendar-color");
                // Reorders #RRGGBBAA to #AARRGGBB, for example #11223344 to #44112233. Values
                // shorter than nine characters are kept as they are.
                if ((color != null) && (color.length() >= 9)) {
                    final int l = color.length();
                    color = "#" + color.substring(l - 2, l) + color.substring(1, l - 2);
                }
                // Values from a later found propstat replace those set by an earlier one.
                this.calendar.setCalendarColor(color);
                this.calendar.setDisplayName(prop.getText("displayname"));
                this.calendar.setDefaultVTimeZone(prop.getText("calendar-timezone"));
                this.calendar.setSyncToken(prop.getText("sync-token"));
                this.calendar.setcTag(prop.getText("getctag"));
                this.calendar.setUrl(response.getHref());

                w.parsePrivileges(prop);
            }

            // When displayname is empty, the href's last segment is used instead, so /cal/home/
            // gives home. An exception, such as one from a null URL, gives Unknown.
            if (TextUtils.isEmpty(this.calendar.getDisplayName())) {
                try {
                    String url = this.calendar.getUrl();
                    if (url.endsWith("/")) {
                        url = url.substring(0, url.length() - 1);
                    }
                    final int i = url.lastIndexOf("/");
                    final String substring = url.substring(i + 1);
                    this.calendar.setDisplayName(substring);
                } catch (final Exception ex) {
                    this.calendar.setDisplayName("Unknown");
                }
            }

            // This runs even if no propstat was found. In that case every flag is null and
            // canWrite returns true through its read rule.
            this.calendar.setCanWrite(w.canWrite());
        }

        return null;
    }

}
