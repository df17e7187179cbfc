/*
 * Imports test .ics resources into a calendar with InsertProcessor and exports calendars with
 * ExportProcessor, both against the calendar provider that Host prepares before each test.
 * content() reduces a parsed calendar to one sorted line per event. An original file and an export
 * can then be compared as lists, whatever the event order or the exact text of each property. Each
 * test writes its input into the app's files dir with resourceFile, changing one piece of text to
 * set up its case. CountingProcessListener collects the counts that the assertions read.
 */
package tk.beldavio.ical.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.ParsingWebsiteException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.testing.Host;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.provider.BaseProvider;

/**
 * .ics into a calendar and back through InsertProcessor and ExportProcessor.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

    private Context context;
    /**
     * importFile and countEvents always use the current value, and one test swaps in a second
     * calendar.
     */
    private AndroidCalendar calendar;

    @Before
    public void setUp() {
        Host.setUpCalendar();
        context = RuntimeEnvironment.getApplication();
        calendar = createCalendar(context, "Target");
    }

    /** A local calendar made as the calendar chooser makes it. */
    public static AndroidCalendar createCalendar(Context context, String name) {
        // Only name and display name are set; the id is the last segment of the uri the builder
        // returns.
        Uri uri = new AndroidCalendar.AndroidCalendarBuilder().setName(name).setDisplayName(name).create(context);
        return CalendarTools.loadCalendarById(context, Long.parseLong(uri.getLastPathSegment()));
    }

    /** The test resource /engine/NAME as a file, with its text changed from a to b. */
    public static File resourceFile(Context context, String name, String a, String b) throws IOException {
        InputStream in = ImportExportTest.class.getResourceAsStream("/engine/" + name);
        // The "\\A" delimiter makes Scanner return the whole stream as one token, and replace then
        // swaps every occurrence of a for b.
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replace(a, b);
        File file = new File(context.getFilesDir(), name);
        // The file is always written as UTF-8, so a test that needs another encoding rewrites it
        // afterwards, as the Latin-1 test does.
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    public static CredentialInputAdapter fileAdapter(File file) {
        return CredentialInputAdapter.fromUri(Uri.fromFile(file));
    }

    private Success importFile(File file) {
        return importFile(file, new ImportConfiguration(256));
    }

    private Success importFile(File file, ImportConfiguration configuration) {
        // The listener counts events by type, operation and state; its Success is what the tests
        // assert on.
        CountingProcessListener listener = new CountingProcessListener();
        new InsertProcessor(context, BaseProvider.forResolver(context.getContentResolver()), listener)
            .importFromAdapter(calendar, fileAdapter(file), null, configuration);
        return listener.getSuccess();
    }

    /** The calendar's events as content() of its export. */
    private List<String> exported(AndroidCalendar of) throws Exception {
        // Every export overwrites the same exported.ics, so each result is parsed here before the
        // next call writes the file again.
        File target = new File(context.getFilesDir(), "exported.ics");
        CountingProcessListener listener = new CountingProcessListener();
        new ExportProcessor(context, BaseProvider.forResolver(context.getContentResolver()), of, listener)
            .export(null, fileAdapter(target), false, false, new ExportConfiguration(0));
        // A failed verification of the written file fails the test here, before its content is
        // compared.
        assertFalse(listener.getSuccess().isVerificationFailed());
        return content(new CalendarBuilder().build(new FileInputStream(target)));
    }

    /** Each event as one line of the properties an import and export must keep. */
    private static List<String> content(Calendar calendar) {
        List<String> events = new ArrayList<String>();
        for (Object o : calendar.getComponents(Component.VEVENT)) {
            VEvent event = (VEvent) o;
            // Each line starts with the UID and the recurrence id in milliseconds, which is empty
            // for a master event, so the instances of a recurring event stay apart.
            StringBuilder line = new StringBuilder(event.getUid().getValue());
            line.append(" rid=").append(event.getRecurrenceId() == null ? "" : event.getRecurrenceId().getDate().getTime());
            // ical4j's property toString includes the name, the parameters and the line end; trim
            // drops the line end and keeps the timezone parameter in the comparison.
            line.append(' ').append(event.getStartDate().toString().trim());
            // The end is compared as milliseconds, so only the instant matters and not how it was
            // written.
            line.append(" end=").append(event.getEndDate().getDate().getTime());
            // A missing property is written as "-", which keeps every value at a fixed position in
            // the line.
            for (String name : new String[]{Property.SUMMARY, Property.DESCRIPTION, Property.LOCATION, Property.CLASS, Property.RRULE}) {
                Property p = event.getProperty(name);
                line.append(" | ").append(p == null ? "-" : p.getValue());
            }
            List<String> attendees = new ArrayList<String>();
            for (Object a : event.getProperties(Property.ATTENDEE)) {
                Property attendee = (Property) a;
                // The address is lowercased, so a case change is not a difference; a missing
                // parameter shows up as "null".
                attendees.add(attendee.getValue().toLowerCase() + " " + attendee.getParameter(Parameter.ROLE)
                    + " " + attendee.getParameter(Parameter.PARTSTAT) + " " + attendee.getParameter(Parameter.CN));
            }
            // Attendees are sorted, so their order in the event does not matter.
            Collections.sort(attendees);
            line.append(" | ").append(attendees);
            for (Object a : event.getAlarms()) {
                // The trigger's duration is applied to epoch 0, so -PT1H gives -3600000.
                line.append(" | alarm ").append(((VAlarm) a).getTrigger().getDuration().getTime(new java.util.Date(0)).getTime());
            }
            events.add(line.toString());
        }
        // The events are sorted, so their order in the file or the export does not matter.
        Collections.sort(events);
        return events;
    }

    private int countEvents() {
        // Rows marked DELETED stay in the provider, so only those with DELETED = 0 are counted.
        Cursor cursor = context.getContentResolver().query(EventColumns.CONTENT_URI, null,
            EventColumns.CALENDAR_ID + " = ? AND " + EventColumns.DELETED + " = 0", new String[]{calendar.getIdAsString()}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void anImportedFileIsExportedBackWithTheSameContent() throws Exception {
        File source = resourceFile(context, "meetings.ics", "", "");
        Success imported = importFile(source);
        // Every event in meetings.ics must be inserted; the test expects three.
        assertEquals(3, imported.getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.INSERT, ProcessListener.STATE.SUCCESS));

        Calendar original = new CalendarBuilder().build(new FileInputStream(source));
        assertEquals(content(original), exported(calendar));
    }

    @Test
    public void aStreamedImportEndsWithTheSameEventsAsAParsedOne() throws Exception {
        // A Latin-1 file, its encoding chosen in the import settings.
        File source = resourceFile(context, "meetings.ics", "Room 2", "Raum M\u00fcller");
        // The UTF-8 text is decoded and written back as ISO-8859-1, so the umlaut becomes one byte
        // that decodes correctly only with the encoding set below.
        java.nio.file.Files.write(source.toPath(), new String(java.nio.file.Files.readAllBytes(source.toPath()), "UTF-8").getBytes("ISO-8859-1"));
        ImportConfiguration configuration = new ImportConfiguration(256).setUseErrorRecovery(true);
        configuration.setEncoding("ISO-8859-1");
        // Keeps the first calendar, because calendar is replaced below and importFile always
        // writes into the current one.
        AndroidCalendar parsed = calendar;
        importFile(source, configuration);
        assertTrue(exported(parsed).toString().contains("Raum M\u00fcller"));

        calendar = createCalendar(context, "Streamed");
        // setUseStreamProcessing returns the same configuration, so this import differs from the
        // first only by streaming.
        Success streamed = importFile(source, configuration.setUseStreamProcessing(true));
        assertEquals(3, streamed.getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.INSERT, ProcessListener.STATE.SUCCESS));
        // Both calendars are exported again and compared line by line.
        assertEquals(exported(parsed), exported(calendar));
    }

    @Test
    public void aSecondImportOfTheSameFileUpdatesInsteadOfDuplicating() throws Exception {
        importFile(resourceFile(context, "meetings.ics", "", ""));
        // Only one summary differs, so the second import must update that event, skip the two
        // unchanged ones and insert none, which leaves three rows.
        Success second = importFile(resourceFile(context, "meetings.ics", "SUMMARY:Holiday", "SUMMARY:Holidays"));

        assertEquals(3, countEvents());
        assertEquals(0, second.getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.INSERT, ProcessListener.STATE.SUCCESS));
        assertEquals(1, second.getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.UPDATE, ProcessListener.STATE.SUCCESS));
        assertEquals(2, second.getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.UPDATE, ProcessListener.STATE.SKIPPED));
    }

    @Test
    public void anAlarmAtAFixedTimeBeforeAnAllDayEventRemindsBeforeIt() throws Exception {
        // The relative trigger is replaced with an absolute time; on the all-day Holiday event it
        // must be stored as a 60-minute reminder.
        importFile(resourceFile(context, "meetings.ics", "TRIGGER:-PT1H", "TRIGGER;VALUE=DATE-TIME:20260223T230000Z"));
        Cursor event = context.getContentResolver().query(EventColumns.CONTENT_URI, new String[]{"_id"},
            EventColumns.TITLE + " = ?", new String[]{"Holiday"}, null);
        assertTrue(event.moveToFirst());
        Cursor reminder = context.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI,
            new String[]{CalendarContract.Reminders.MINUTES}, CalendarContract.Reminders.EVENT_ID + " = ?",
            new String[]{event.getString(0)}, null);
        assertTrue(reminder.moveToFirst());
        assertEquals(60, reminder.getInt(0));
        event.close();
        reminder.close();
    }

    /**
     * Returns the exception that importFile throws; if the import ends normally, the
     * AssertionError fails the test.
     */
    private Exception importFailure(File file) {
        try {
            importFile(file);
        } catch (Exception e) {
            return e;
        }
        throw new AssertionError("parser error expected");
    }

    @Test
    public void parserErrorsAreMappedWithTheirLine() throws Exception {
        // Line 10 holds a malformed date.
        ParserException error = (ParserException) importFailure(
            resourceFile(context, "meetings.ics", "SUMMARY:Weekly meeting\n", "DTSTART:2026-01-05\n"));
        assertEquals(10, error.getLineNo());
        // The user message must carry the same position as the parser.
        String message = ExceptionToString.getErrorMessage(error, context);
        assertTrue(message, message.contains("Error in line 10"));

        // A web page instead of a calendar.
        File page = new File(context.getFilesDir(), "page.ics");
        java.nio.file.Files.write(page.toPath(), "<!DOCTYPE html>\n<html></html>\n".getBytes("UTF-8"));
        // An HTML page must be reported as a ParsingWebsiteException wrapping the parser's
        // complaint about a missing BEGIN.
        ParsingWebsiteException website = (ParsingWebsiteException) importFailure(page);
        assertTrue(website.getCause().getMessage().startsWith("Error at line 1:Expected [BEGIN]"));
        // The failed imports must leave the calendar without events.
        assertEquals(0, countEvents());
    }
}
