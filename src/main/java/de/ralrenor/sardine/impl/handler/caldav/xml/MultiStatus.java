/*
 * Parses a multistatus element into a list of Response objects and an optional sync-token string,
 * skipping every other child element whole. The constructor needs the parser positioned on the
 * multistatus start tag. Each child reader consumes its own subtree, so the loop's first END_TAG
 * is the multistatus end tag, and the parser is left there.
 */
package de.ralrenor.sardine.impl.handler.caldav.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MultiStatus extends XmlReaderBase {

    /**
     * Responses in document order; stays empty when the body has no response elements.
     */
    private List<Response> responses = new ArrayList<>();
    /**
     * Null when no sync-token element appears, and an empty string when one appears without text.
     */
    private String syncToken;

    public MultiStatus(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "multistatus");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "response":
                        responses.add(new Response(parser));
                        break;

                    case "sync-token":
                        syncToken = readText(parser);
                        break;

                    default:
                        skipElement(parser);
                        break;
                }
            }


        }
    }

    public List<Response> getResponses() {
        return responses;
    }

    public String getSyncToken() {
        return syncToken;
    }
}
