/*
 * Turns a prop element into a tree of nested maps keyed by lower-cased child tag names. Elements
 * without child elements become PropValue leaves holding their text and attributes, and repeated
 * sibling names are gathered into a List. parseValue builds the tree once in the constructor.
 * findValue, getText, hasValue and getValue then walk it one name per level. findValues, with
 * collectValues and collectFromList, also searches through lists so it can return every matching
 * leaf.
 */
package de.ralrenor.sardine.impl.handler.caldav.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Prop extends XmlReaderBase {

    /**
     * Set only when the prop element itself has no child elements; children then stays as the
     * empty map it started with.
     */
    private PropValue singleValue;

    /**
     * Each value is a PropValue, a nested Map, or a List of these when a tag name repeats, so
     * lookup names must be given in lower case.
     */
    private Map<String, Object> children = new HashMap<>();

    /**
     * A leaf element: text is null for an empty element, and attributes is null when the element
     * had none.
     */
    public class PropValue {
        private String text;
        private Map<String, String> attributes;

        @Override
        public String toString() {
            return text;
        }

        public String getAttribute(String name) {
            if (attributes == null) {
                return null;
            }
            return attributes.get(name);
        }

        public String getText() {
            return text;
        }
    }

    public Prop(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "prop");

        Object value = parseValue(parser);
        if (value instanceof PropValue)
            singleValue = (PropValue) value;
        else
            children = (HashMap<String, Object>) value;
    }

    /**
     * Each name moves one level deeper when it maps to a Map. A List is searched through
     * collectFromList from the next name and the walk ends there. A PropValue is added to result.
     */
    private void collectValues(int index, Map<String, Object> map, List<Prop.PropValue> result, String... names) {

        if (map == null) {
            return;
        }

        Object value;
        Map<String, Object> subMap = map;
        for (int i = index; i < names.length; i++) {
            value = subMap.get(names[i]);
            if (value instanceof Map) {
                subMap = (Map<String, Object>) value;
                continue;
            }
            if (value instanceof List) {
                // Try looking deeper on all sublists
                collectFromList(i + 1, (List<Object>) value, result, names);
                return;
            }
            if (!(value instanceof Prop.PropValue)) {
                return;
            }
            result.add((Prop.PropValue) value);

        }
    }


    /**
     * Expects the parser on a start tag and leaves it on that element's end tag, which lets the
     * caller's loop call next() to reach the following sibling.
     */
    private Object parseValue(XmlPullParser parser) throws IOException, XmlPullParserException {

        // Attributes must be read now, because they are only available while the parser sits on
        // the start tag.
        int attrCount = parser.getAttributeCount();
        PropValue rootValue = new PropValue();
        if (attrCount > 0) {
            // Store attributes
            Map<String, String> attributes = new HashMap<>();
            for (int i = 0; i < attrCount; i++) {
                attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            rootValue.attributes = attributes;
        }

        // Check for an empty element
        if (parser.next() == XmlPullParser.END_TAG) {
            return rootValue;
        }

        skipWhitespace(parser);
        if (parser.getEventType() == XmlPullParser.END_TAG) {
            // There is nothing else for this tag
            return rootValue;
        }
        if (parser.getEventType() == XmlPullParser.TEXT) {
            // This is a simple tag, store the text then skip to the end tag
            String text = parser.getText();
            // Moves past the text to the element's end tag, keeping the end-tag position the
            // callers rely on.
            parser.nextTag();
            rootValue.text = text;
            return rootValue;
        }

        // Each pass starts on a child start tag, and the recursive call leaves it on that child's
        // end tag; for example <a><b>x</b><b>y</b></a> yields {"b": [x, y]}.
        Map<String, Object> children = new HashMap<>();
        do {
            skipWhitespace(parser);
            if (parser.getEventType() == XmlPullParser.END_TAG) {
                return children;
            }

            // Lower-casing lets <B> and <b> share one key and merge into the same list.
            String name = parser.getName().toLowerCase();
            if (children.containsKey(name)) {
                // As there are multiple values under the same tag name, push them into a list
                Object oldValue = children.get(name);
                List<Object> values;
                if (!(oldValue instanceof List)) {
                    values = new ArrayList<>();
                    values.add(oldValue);
                    children.put(name, values);
                } else {
                    values = (List<Object>) oldValue;
                }
                values.add(parseValue(parser));
            } else {
                children.put(name, parseValue(parser));
            }
        } while (parser.next() != XmlPullParser.END_TAG);

        return children;
    }

    /**
     * Returns a leaf only when every name before the last maps to a Map and the last maps to a
     * PropValue; a List anywhere on the path gives null.
     */
    private PropValue findValue(String... names) {
        if (children == null) {
            return null;
        }

        Object value;
        Map<String, Object> subMap = children;
        for (int i = 0; i < names.length; i++) {
            value = subMap.get(names[i]);
            if (value instanceof Map) {
                subMap = (Map<String, Object>) value;
                continue;
            }
            if (value instanceof PropValue && i == names.length - 1) {
                return (PropValue) value;
            }
            break;

        }
        return null;
    }

    public String getText(String... names) {
        PropValue value = findValue(names);
        // Null both when the path does not exist and when the leaf element was empty.
        return value != null ? value.text : null;
    }

    public List<PropValue> findValues(String... names) {
        List<PropValue> values = new ArrayList<>();
        collectValues(0, children, values, names);
        return values;
    }

    /**
     * Each Map element continues the path from index, nested lists are flattened, and a PropValue
     * element is added no matter how many names remain.
     */
    private void collectFromList(int index, List<Object> listValue, List<PropValue> result, String[] names) {

        for (Object obj : listValue) {
            if (obj instanceof Map) {
                collectValues(index, (Map<String, Object>) obj, result, names);
            } else if (obj instanceof List) {
                collectFromList(index, (List<Object>) obj, result, names);
            } else if (obj instanceof PropValue) {
                result.add((PropValue) obj);
            }
        }
    }

    public boolean hasValue(String... names) {
        return findValue(names) != null;
    }

    /**
     * Unlike findValue, this returns whatever the last name maps to (a Map, a List, a PropValue or
     * null), so a repeated tag can be fetched as its List.
     */
    public Object getValue(String... names) {
        if (children == null) {
            return null;
        }

        Object value;
        Map<String, Object> subMap = children;
        for (int i = 0; i < names.length; i++) {
            value = subMap.get(names[i]);
            if (value instanceof Map) {
                subMap = (Map<String, Object>) value;
                continue;
            }

            if (i == names.length - 1) {
                return value;
            }

            if (value instanceof List) {
                // MultiLists are not supported
                return null;
            }
        }
        return null;

    }
}
