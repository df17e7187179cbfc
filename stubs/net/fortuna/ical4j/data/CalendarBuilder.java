/*
 * Stand-in for the patched ical4j CalendarBuilder the app was written against: no ical4j release has
 * new CalendarBuilder(boolean skipTimeZoneParsing) or build(Reader, ElementParsedListener).
 * Written on ical4j 1.0.7's public parser API (CalendarParser, ContentHandler and the factories).
 * It shadows the jar's CalendarBuilder, so it also keeps the members the tree uses: new
 * CalendarBuilder(), build(InputStream), build(Reader), getRegistry() and the hook
 * onCalendarStarted(Calendar).
 */
package net.fortuna.ical4j.data;

import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.CalendarException;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentFactory;
import net.fortuna.ical4j.model.Escapable;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterFactoryRegistry;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactoryRegistry;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VAvailability;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.component.VToDo;
import net.fortuna.ical4j.model.parameter.TzId;
import net.fortuna.ical4j.model.property.DateListProperty;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.XProperty;
import net.fortuna.ical4j.util.CompatibilityHints;
import net.fortuna.ical4j.util.Constants;
import net.fortuna.ical4j.util.Strings;

/**
 * Builds one VCALENDAR per call. Calls on the same Reader go on where the last one stopped; at the
 * end of the input the parser fails with "Unexpected end of file".
 */
public class CalendarBuilder {

    /** Line number of the ParserException that ends a cancelled build. */
    public static final int CANCELLED_LINE = -100;

    private final CalendarParser parser = CalendarParserFactory.getInstance().createParser();
    private final PropertyFactoryRegistry propertyFactory = new PropertyFactoryRegistry();
    private final ParameterFactoryRegistry parameterFactory = new ParameterFactoryRegistry();
    private final TimeZoneRegistry tzRegistry = TimeZoneRegistryFactory.getInstance().createRegistry();
    private final boolean skipTimeZoneParsing;

    private Reader lastSource;
    private LineRecorder lastLines;
    private UnfoldingReader lastUnfoldingReader;

    public CalendarBuilder() {
        this(false);
    }

    /**
     * @param skipTimeZoneParsing true drops the VTIMEZONE components of the input; TZIDs are then
     *                            resolved by the registry's own definitions.
     */
    public CalendarBuilder(boolean skipTimeZoneParsing) {
        this.skipTimeZoneParsing = skipTimeZoneParsing;
    }

    public Calendar build(InputStream in) throws IOException, ParserException {
        return build(new InputStreamReader(in, Charset.forName("UTF-8")));
    }

    public Calendar build(Reader in) throws IOException, ParserException {
        return build(in, null);
    }

    /**
     * @param listener may be null: then every element is kept and an element's error ends the build.
     */
    public Calendar build(Reader in, ElementParsedListener listener) throws IOException, ParserException {
        // One UnfoldingReader per source, so characters it has read ahead are not lost between calls.
        if (in != lastSource) {
            lastSource = in;
            lastLines = new LineRecorder(in);
            // The library's build(Reader) wraps the Reader in a new UnfoldingReader on every call,
            // whereas this stub keeps one UnfoldingReader per Reader and reuses it as long as the
            // same Reader is passed again.
            lastUnfoldingReader = new UnfoldingReader(lastLines);
        } else {
            // The line break after the last END:VCALENDAR is left over: the next BEGIN follows it.
            int c;
            do {
                c = lastUnfoldingReader.read();
            } while (c == '\r' || c == '\n' || c == ' ' || c == '\t');
            if (c != -1) {
                lastUnfoldingReader.unread(c);
            }
        }
        Handler handler = new Handler(listener);
        try {
            parser.parse(lastUnfoldingReader, handler);
        } catch (ParserException e) {
            e.setLastLines(lastLines.lastLines());
            throw e;
        }
        handler.resolveTimeZones();
        return handler.calendar;
    }

    public final TimeZoneRegistry getRegistry() {
        return tzRegistry;
    }

    /**
     * Called when a VCALENDAR begins, before any of its content is added.
     */
    protected void onCalendarStarted(Calendar calendar) {
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Keeps the last lines read, for the ParserException of a failed build.
     */
    private static class LineRecorder extends FilterReader {
        private static final int LINES = 5;
        private final LinkedList<String> lines = new LinkedList<String>();
        private final StringBuilder current = new StringBuilder();

        LineRecorder(Reader in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int c = super.read();
            if (c != -1) {
                record((char) c);
            }
            return c;
        }

        @Override
        public int read(char[] buffer, int offset, int length) throws IOException {
            int count = super.read(buffer, offset, length);
            for (int i = 0; i < count; i++) {
                record(buffer[offset + i]);
            }
            return count;
        }

        private void record(char c) {
            if (c == '\n') {
                lines.add(current.toString());
                current.setLength(0);
                if (lines.size() > LINES) {
                    lines.removeFirst();
                }
            } else if (c != '\r') {
                current.append(c);
            }
        }

        String lastLines() {
            StringBuilder text = new StringBuilder();
            List<String> all = new ArrayList<String>(lines);
            if (all.isEmpty() && current.length() > 0) {
                all.add(current.toString());
            }
            for (String line : all) {
                text.append("<br>").append(line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            }
            return text.length() > 0 ? text.toString() : null;
        }
    }

    private class Handler implements ContentHandler {
        private final ElementParsedListener listener;
        private final List<Property> datesMissingTimeZones = new ArrayList<Property>();
        private Calendar calendar;
        private Component component;
        private Component subComponent;
        private Property property;
        /** 0 in the calendar, 1 in a component, 2 in a sub-component. */
        private int depth;
        /** The component being read is dropped (an error was skipped in it, or a skipped VTIMEZONE). */
        private boolean dropComponent;
        private boolean dropSubComponent;
        private boolean dropProperty;

        Handler(ElementParsedListener listener) {
            this.listener = listener;
        }

        private boolean dropping() {
            return dropComponent || (depth == 2 && dropSubComponent) || dropProperty;
        }

        /**
         * Hands an element's error to the listener. If it returns, the innermost component, or a
         * calendar property, is dropped.
         */
        private void fail(Exception e) {
            if (listener == null) {
                throw CalendarBuilder.<RuntimeException>sneakyThrow(e);
            }
            try {
                listener.handleException(e);
            } catch (Exception thrown) {
                throw CalendarBuilder.<RuntimeException>sneakyThrow(thrown);
            }
            if (depth == 2) {
                dropSubComponent = true;
            } else if (depth == 1) {
                dropComponent = true;
            } else {
                dropProperty = true;
            }
        }

        private void checkCancelled() {
            if (listener != null && listener.shouldCancel()) {
                throw CalendarBuilder.<RuntimeException>sneakyThrow(new ParserException("Parsing cancelled", CANCELLED_LINE));
            }
        }

        @Override
        public void startCalendar() {
            calendar = new Calendar();
            onCalendarStarted(calendar);
        }

        @Override
        public void endCalendar() {
        }

        @Override
        public void startComponent(String name) {
            checkCancelled();
            depth++;
            try {
                if (depth == 1) {
                    dropComponent = skipTimeZoneParsing && Component.VTIMEZONE.equalsIgnoreCase(name);
                    component = dropComponent ? null : ComponentFactory.getInstance().createComponent(name);
                } else {
                    dropSubComponent = false;
                    subComponent = dropComponent ? null : ComponentFactory.getInstance().createComponent(name);
                }
            } catch (RuntimeException e) {
                fail(e);
            }
        }

        @Override
        public void endComponent(String name) {
            depth--;
            if (depth == 1) {
                if (!dropComponent && !dropSubComponent && subComponent != null) {
                    if (component instanceof VTimeZone) {
                        ((VTimeZone) component).getObservances().add(subComponent);
                    } else if (component instanceof VEvent) {
                        ((VEvent) component).getAlarms().add(subComponent);
                    } else if (component instanceof VToDo) {
                        ((VToDo) component).getAlarms().add(subComponent);
                    } else if (component instanceof VAvailability) {
                        ((VAvailability) component).getAvailable().add(subComponent);
                    }
                }
                subComponent = null;
                dropSubComponent = false;
                return;
            }
            if (!dropComponent && component != null) {
                boolean keep = true;
                if (listener != null && component instanceof VEvent) {
                    keep = listener.onElementParsed(calendar, (VEvent) component);
                }
                if (keep) {
                    calendar.getComponents().add(component);
                }
                if (component instanceof VTimeZone) {
                    tzRegistry.register(new TimeZone((VTimeZone) component));
                }
            }
            component = null;
            dropComponent = false;
        }

        @Override
        public void startProperty(String name) {
            dropProperty = false;
            property = null;
            if (dropping()) {
                return;
            }
            try {
                property = propertyFactory.createProperty(name.toUpperCase());
            } catch (RuntimeException e) {
                fail(e);
            }
        }

        @Override
        public void propertyValue(String value) {
            if (dropping() || property == null) {
                return;
            }
            try {
                if (property instanceof Escapable) {
                    property.setValue(Strings.unescape(value));
                } else {
                    property.setValue(value);
                }
            } catch (URISyntaxException | ParseException | IOException | RuntimeException e) {
                fail(e);
            }
        }

        @Override
        public void parameter(String name, String value) {
            if (dropping() || property == null) {
                return;
            }
            try {
                Parameter parameter = parameterFactory.createParameter(name.toUpperCase(), Strings.escapeNewline(value));
                property.getParameters().add(parameter);
                if (parameter instanceof TzId && !(property instanceof XProperty)) {
                    TimeZone timeZone = tzRegistry.getTimeZone(parameter.getValue());
                    if (timeZone != null) {
                        updateTimeZone(property, timeZone);
                    } else {
                        datesMissingTimeZones.add(property);
                    }
                }
            } catch (URISyntaxException | RuntimeException e) {
                fail(e);
            }
        }

        @Override
        public void endProperty(String name) {
            if (dropping() || property == null) {
                dropProperty = false;
                return;
            }
            Property done = Constants.forProperty(property);
            if (component != null) {
                (subComponent != null ? subComponent : component).getProperties().add(done);
            } else if (depth == 0 && calendar != null) {
                calendar.getProperties().add(done);
            }
            property = null;
        }

        private void updateTimeZone(Property property, TimeZone timeZone) {
            try {
                // In ical4j, a TZID on a property that is neither a DateProperty nor a
                // DateListProperty throws ClassCastException unless relaxed parsing is enabled;
                // these instanceof checks skip such a property instead, so here it passes without
                // error even when relaxed parsing is off.
                if (property instanceof DateProperty) {
                    ((DateProperty) property).setTimeZone(timeZone);
                } else if (property instanceof DateListProperty) {
                    ((DateListProperty) property).setTimeZone(timeZone);
                }
            } catch (ClassCastException e) {
                if (!CompatibilityHints.isHintEnabled(CompatibilityHints.KEY_RELAXED_PARSING)) {
                    throw e;
                }
            }
        }

        /**
         * Dates whose VTIMEZONE came after them are read again in that zone.
         */
        void resolveTimeZones() throws IOException {
            for (Property date : datesMissingTimeZones) {
                TimeZone timeZone = tzRegistry.getTimeZone(date.getParameter(Parameter.TZID).getValue());
                if (timeZone != null) {
                    String value = date.getValue();
                    updateTimeZone(date, timeZone);
                    try {
                        date.setValue(value);
                    } catch (URISyntaxException | ParseException e) {
                        throw new CalendarException(e);
                    }
                }
            }
        }
    }
}
