/*
 * Converts an ical4j Calendar to iCalendar text, written either to a UTF-8 stream or to a string.
 * Both paths go through writeCalendar, which validates the calendar, writes the VCALENDAR wrapper,
 * then its properties, then its components, and counts one progress step per item. Events are
 * assembled by hand so that RDATE values with periods get a fixed PERIOD form, while other
 * components are written through their own toString. writeCalendar closes the writer it is given,
 * so nothing can be appended afterwards.
 */
package tk.beldavio.ical.tools.lifecycle;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.RDate;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.processor.ProgressCallback;
import tk.beldavio.ical.processor.ProgressTracker;

public class ICalWriter {
    /**
     * Closes the stream through the writer when one was built, and directly when building it
     * failed, for example on an unsupported encoding.
     */
    public static void write(Calendar calendar, OutputStream outputStream,
                             ProgressCallback progress) throws IOException,
            ValidationException {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writeCalendar(calendar, writer, progress);
        } finally {

            if (writer != null) {
                IoUtils.close(writer);
            } else {
                IoUtils.close(outputStream);
            }
        }
    }

    private static void writeCalendar(Calendar calendar,
                                      Writer writer, ProgressCallback progress)
            throws IOException, ValidationException {

        // First validate the calendar...
        calendar.validate();

        ProgressTracker tracker = new ProgressTracker(progress);
        // The progress total is properties plus components. For example, 3 properties and 5
        // components give 8 steps, and an event counts once whatever its properties and alarms.
        int total = (calendar.getProperties() != null ? calendar
                .getProperties().size() : 0)
                + (calendar.getComponents() != null ? calendar.getComponents()
                .size() : 0);
        tracker.setTotal(total);

        writer.write(Component.BEGIN);
        writer.write(':');
        writer.write(Calendar.VCALENDAR);
        writer.write("\r\n");
        if (calendar.getProperties() != null) {
            // No line break is added after each item here, unlike the BEGIN and END lines.
            Iterator<?> i = calendar.getProperties().iterator();
            while (i.hasNext()) {
                writer.write(i.next().toString());
                tracker.increment();
            }
        }

        // write components..
        if (calendar.getComponents() != null) {
            Iterator<?> i = calendar.getComponents().iterator();
            while (i.hasNext()) {
                Object obj = i.next();

                if (obj instanceof VEvent) {
                    VEvent vEvent = ((VEvent) obj);
                    writer.write(Component.BEGIN);
                    writer.write(':');
                    writer.write(Component.VEVENT);
                    writer.write("\r\n");

                    for (Property p : (java.util.List<Property>) vEvent
                            .getProperties()) {


                        if (p instanceof RDate) {
                            RDate rdate = (RDate) p;

                            // An RDATE with periods replaces its own text with this form and its
                            // own CRLF; an RDATE without periods falls through to the default
                            // output below.
                            if (rdate.getPeriods() != null && rdate.getPeriods().size() > 0) {
                                writer.write("RDATE;VALUE=PERIOD:" + rdate.getPeriods().toString());
                                writer.write("\r\n");
                                continue;
                            }
                        }

                        writer.write(p.toString());
                    }

                    // Alarms are written inside the event, after its properties and before
                    // END:VEVENT.
                    for (Object alarm : vEvent.getAlarms()) {

                        writer.write(alarm.toString());
                    }

                    writer.write(Component.END);
                    writer.write(':');
                    writer.write(Component.VEVENT);
                    writer.write("\r\n");
                } else {
                    // Components other than events, such as time zones, are written whole.
                    writer.write(obj.toString());
                }
                tracker.increment();
            }
        }
        writer.write(Component.END);
        writer.write(':');
        writer.write(Calendar.VCALENDAR);
        writer.write("\r\n");
        writer.flush();
        // Closes the caller's writer as well, so the close in write's finally block acts on a
        // writer that is already closed.
        writer.close();
        tracker.finish();
    }

    public static String toIcsString(Calendar calendar) throws IOException,
            ValidationException {

        StringWriter out = null;
        try {
            out = new StringWriter();
            // No progress callback is given; the buffer is read after writeCalendar has closed the
            // StringWriter, and that still returns the written text.
            writeCalendar(calendar, out, null);
            return out.getBuffer().toString();
        } finally {
            IoUtils.close(out);
        }
    }
}
