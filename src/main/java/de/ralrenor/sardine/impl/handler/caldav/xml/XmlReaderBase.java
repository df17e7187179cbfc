/*
 * Shared pull-parser helpers for the multistatus readers. Each helper leaves the parser on a known
 * event so that callers can keep looping with next(): readText and skipElement stop on the
 * element's end tag, and skipWhitespace stops on the first event that is not blank text.
 */
package de.ralrenor.sardine.impl.handler.caldav.xml;

import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlReaderBase {

    /**
     * Call on a start tag; for <a>x</a> it returns "x", and for <a/> it returns "". Either way the
     * parser ends on the end tag of a.
     */
    String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";

        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting. For <x><y/></x>: y start gives 2, y end gives 1, x end gives 0, so the
        // loop stops on x's own end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public void skipWhitespace(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Advances only past text events that are blank once trimmed and stripped of CR and LF. A
        // null text, or any other event, stops the loop where it is.
        while (parser.getEventType() == XmlPullParser.TEXT && parser.isWhitespace()) {
            String text = parser.getText();
            //sometimes text can be null
            if (text != null &&
                    TextUtils.isEmpty(text.trim()
                            .replace("\n", "")
                            .replace("\r", ""))) {
                parser.next();
            } else {
                break;
            }
        }
    }
}
