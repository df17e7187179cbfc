/*
 * Reads one response element of a multistatus body: the resource href, an optional response-level
 * status, and every propstat in order. Other children are skipped whole. The parser must start on
 * the response start tag and is left on its end tag, ready for the next sibling.
 */
package de.ralrenor.sardine.impl.handler.caldav.xml;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Response extends XmlReaderBase {

    private String href;
    private String status;
    /**
     * One entry per propstat element, in document order; empty when the response has none.
     */
    private List<PropStat> propStats = new ArrayList<>();

    public Response(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "response");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("href")) {
                    parser.require(XmlPullParser.START_TAG, null, "href");
                    href = readText(parser);
                    // Requires the parser to end on the href end tag, so an href containing child
                    // elements throws instead of being silently misread.
                    parser.require(XmlPullParser.END_TAG, null, "href");
                } else if (name.equals("propstat")) {
                    PropStat propStat = new PropStat(parser);
                    propStats.add(propStat);
                } else if (name.equals("status")) {
                    parser.require(XmlPullParser.START_TAG, null, "status");
                    status = readText(parser);
                    parser.require(XmlPullParser.END_TAG, null, "status");
                } else {
                    skipElement(parser);
                }
            }
        }
    }

    public String getHref() {
        return href;
    }

    public List<PropStat> getPropStats() {
        return propStats;
    }

    /**
     * Checks only the response-level status, not the statuses inside propStats; "HTTP/1.1 404 Not
     * Found" gives true, and a null or empty status gives false.
     */
    public boolean isNotFound() {
        if (TextUtils.isEmpty(status)) {
            return false;
        }
        return status.contains("404");
    }
}
