/*
 * Reads one propstat element, keeping its status line and parsing its prop child into a Prop tree
 * while skipping every other child. The parser must start on the propstat start tag and is left on
 * its end tag.
 */
package de.ralrenor.sardine.impl.handler.caldav.xml;

import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PropStat extends XmlReaderBase {

    private Prop prop;
    private String status;

    public PropStat(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "propstat");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("status")) {
                    parser.require(XmlPullParser.START_TAG, null, "status");
                    status = readText(parser);
                    // Confirms that readText stopped on the status end tag; a status holding a
                    // child element instead of text throws here.
                    parser.require(XmlPullParser.END_TAG, null, "status");
                } else if (name.equals("prop")) {
                    prop = new Prop(parser);
                } else {
                    skipElement(parser);
                }
            }
        }
    }

    public Prop getProp() {
        return prop;
    }

    /**
     * True when the status line contains "404", as in "HTTP/1.1 404 Not Found"; a missing or empty
     * status gives false.
     */
    public boolean isNotFound() {
        if (!TextUtils.isEmpty(status)) {
            return status.contains("404");
        }
        return false;
    }
}
