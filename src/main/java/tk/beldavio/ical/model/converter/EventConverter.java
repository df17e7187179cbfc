/*
 * Turns one calendar event row, read through a CursorTool, into an ical4j VEvent. toVEvent stores
 * the reader and a fresh PropertyList in fields, then runs a fixed sequence of add methods that
 * read columns and append properties. fixDtEnd then replaces DTEND with DURATION on recurring
 * events that lack one, and the finished VEvent is passed to the EventIndex either as a recurrence
 * exception or as a plain event. Zones used by DTSTART and DTEND are registered with the same
 * EventIndex. Each call overwrites reader, properties and eventId, so one instance converts one
 * event at a time.
 */
package tk.beldavio.ical.model.converter;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.google.common.base.Splitter;
import com.google.common.hash.Hashing;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import net.fortuna.ical4j.model.Content;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.DateListProperty;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStamp;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.ExRule;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Transp;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Url;

import tk.beldavio.ical.model.EventIndex;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.timezone.TimeZoneResolver;

public class EventConverter {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory
            .getLogger("tk.beldavio.ical.model.converter.CEventConverter");

    /**
     * When true, generated UIDs mix in the current time, so exporting the same row twice gives
     * different UIDs.
     */
    private boolean appendTimestamp = false;

    private TimeZoneRegistry timeZoneRegistry;

    private EventIndex timeZoneAdjuster;

    private DtStamp dtStamp;

    private PropertyList properties;

    private CursorTool reader;

    private boolean includeCustomUri;

    /**
     * Second parser in parseDateTime, for year-month-day text that ical4j's DateTime parser
     * rejects.
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private long eventId;

    public EventConverter(TimeZoneRegistry timeZoneRegistry, EventIndex timeZoneAdjuster,
            boolean appendTimestamp, boolean includeCustomUri) {
        this.timeZoneRegistry = timeZoneRegistry;

        this.timeZoneAdjuster = timeZoneAdjuster;

        // Created once, so every event this converter produces shares this DTSTAMP object and its
        // timestamp.
        this.dtStamp = new DtStamp();

        this.appendTimestamp = appendTimestamp;
        this.includeCustomUri = includeCustomUri;
    }

    private void addAlarms() {

    }

    private void addAttachments() {

    }

    private void addAttendees() {

    }

    private void addCategories() {

    }

    private void addClazz() {
        // When the column constant is null, no CLASS property is written at all.
        if (EventColumns.ACCESS_LEVEL == null) {
            return;
        }

        int accessLevel = reader.getInt(EventColumns.ACCESS_LEVEL);

        // ACCESS_DEFAULT and unknown levels add no CLASS property.
        if (accessLevel == EventColumns.ACCESS_DEFAULT) {

        } else if (accessLevel == EventColumns.ACCESS_PRIVATE) {
            properties.add(Clazz.PRIVATE);
        } else if (accessLevel == EventColumns.ACCESS_PUBLIC) {
            properties.add(Clazz.PUBLIC);
        } else if (accessLevel == EventColumns.ACCESS_CONFIDENTIAL) {
            properties.add(Clazz.CONFIDENTIAL);
        }
    }

    private void addDtEnd() {
        long endMillis = reader.getLong(EventColumns.DTEND);

        TimeZone endTimeZone = null;

        // A DTEND of 0 means the row has no end time, and addDuration then supplies the end.
        if (endMillis != 0) {
            String endTimeZoneId = reader.getString(EventColumns.END_TIMEZONE);

            // An empty end zone falls back to the start zone column.
            if (TextUtils.isEmpty(endTimeZoneId)) {
                endTimeZoneId = reader.getString(EventColumns.TIMEZONE);
            }

            // UTC ids, and registry zones whose ID turns out to be UTC, both leave the zone null,
            // which makes setDateValue write a UTC value.
            if (!TimeZoneResolver.isUtc(endTimeZoneId)
                    && !TextUtils.isEmpty(endTimeZoneId)) {
                endTimeZone = timeZoneRegistry.getTimeZone(endTimeZoneId);

                if (endTimeZone != null && TimeZoneResolver.isUtc(endTimeZone.getID())) {
                    endTimeZone = null;
                }
            }

            if (endTimeZone != null) {
                timeZoneAdjuster.addTimeZone(endTimeZone);
            }

            log.debug("Using dtend");

            DtEnd dtEnd;
            
            if (isAllDay()) {
                // An all-day end becomes a DATE value built from the millis, with no zone applied.
                dtEnd = new DtEnd(new Date(endMillis));
            } else {
                dtEnd = new DtEnd();
                setDateValue(endMillis, dtEnd, endTimeZone);
            }

            properties.add(dtEnd);
        } else {
            log.debug("Skipping dtend");
        }
    }

    private void addDtStamp() {
        properties.add(dtStamp);
    }

    private void addDtStart() {
        // Zone lookup follows the same rules as addDtEnd: empty or UTC ids leave the start in UTC.
        String startTimeZoneId = reader.getString(EventColumns.TIMEZONE);

        TimeZone startTimezone = null;

        if (!TimeZoneResolver.isUtc(startTimeZoneId)
                && !TextUtils.isEmpty(startTimeZoneId)) {
            startTimezone = timeZoneRegistry.getTimeZone(startTimeZoneId);

            if (startTimezone != null && TimeZoneResolver.isUtc(startTimezone.getID())) {
                startTimezone = null;
            }
        }

        long startMillis = reader.getLong(EventColumns.DTSTART);

        DtStart dtStart;

        if (isAllDay()) {
            log.debug("All day event.");
            // All-day starts get a DATE value, but a zone found above is still registered with the
            // index.
            dtStart = new DtStart(new Date(startMillis));
        } else {
            dtStart = new DtStart();

            setDateValue(startMillis, dtStart, startTimezone);
        }

        if (startTimezone != null) {
            timeZoneAdjuster.addTimeZone(startTimezone);
        }

        properties.add(dtStart);
    }

    private void addDuration() {
        // If dtend was added, there is no need for a duration.
        if (reader.getLong(EventColumns.DTEND) != 0) {
            return;
        }

        String durationString = reader.getString(EventColumns.DURATION);

        if (!TextUtils.isEmpty(durationString)) {
            log.debug("Using duration");
            // The column holds iCal duration text such as PT1H, which Dur parses.
            Duration duration = new Duration(new Dur(durationString));

            properties.add(duration);
        } else {
            log.error("No end could be determined.");
        }
    }

    private void addExDate() throws Exception {
        boolean isAllDay = isAllDay();

        String exdateString = reader.getString(EventColumns.EXDATE);

        // An empty column gives null, and a value that cannot be parsed throws out of toVEvent.
        DateList dates = parseDateList(isAllDay, exdateString);

        if (dates != null) {
            DateListProperty exdate = new ExDate(dates);

            // All day dates stay floating
            if (!isAllDay) {
                // Timed exception dates are written in UTC, with the instant kept.
                exdate.setUtc(true);
            }

            properties.add(exdate);
        }
    }

    private void addExRule() throws ParseException {
        String exruleString = reader.getString(EventColumns.EXRULE);

        if (!TextUtils.isEmpty(exruleString)) {
            ExRule exRule = new ExRule();
            // setValue parses the rule text, and a ParseException propagates to the caller of
            // toVEvent.
            exRule.setValue(exruleString);

            properties.add(exRule);
        }
    }

    private void addLocation() {
        String locationString = reader.getString(EventColumns.LOCATION);

        if (!TextUtils.isEmpty(locationString)) {
            Location location = new Location(locationString);

            properties.add(location);
        }
    }

    private void addOrganizer() {
        Organizer organizer = new Organizer();

        // ORGANIZER is added in every case, with an address only when the column is non-empty and
        // converts to a URI.
        try {
            String organizerMail = reader.getString(EventColumns.ORGANIZER);

            if (!TextUtils.isEmpty(organizerMail)) {
                // An address that can't be converted is left out silently
                try {
                    // The mail text is URI-encoded before URI creation, and a failure leaves the
                    // organizer without an address.
                    organizer.setCalAddress(net.fortuna.ical4j.util.Uris.create(net.fortuna.ical4j.util.Uris.encode(organizerMail)));
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            log.error("Oragnizer parsing failed: {}", e.getMessage());
        }

        properties.add(organizer);
    }

    private void addRDate() throws Exception {
        String rdateString = reader.getString(EventColumns.RDATE);

        if (TextUtils.isEmpty(rdateString)) {
            return;
        }

        // A slash marks start/end periods such as A/B,C/D, and anything else is read as a list of
        // single dates.
        if (rdateString.contains("/")) {
            PeriodList periods = parsePeriodList(rdateString);

            if (periods != null && periods.size() > 0) {
                DateListProperty rdate = new RDate(periods);
                // Period lists are made UTC whether or not the event is all-day.
                rdate.setUtc(true);

                properties.add(rdate);
            }
        } else {
            boolean isAllDay = isAllDay();

            DateList dates = parseDateList(isAllDay, rdateString);

            if (dates != null) {
                DateListProperty rDate = new RDate(dates);

                // All day dates stay floating
                if (!isAllDay) {
                    rDate.setUtc(true);
                }

                properties.add(rDate);
            }
        }
    }

    private void addRRule() throws ParseException {
        String rruleString = reader.getString(EventColumns.RRULE);

        if (!TextUtils.isEmpty(rruleString)) {
            RRule rRule = new RRule(rruleString);

            properties.add(rRule);
        }
    }

    private void addStatus() {
        // A status column that is missing or yields the -1 default adds no STATUS property.
        int status = reader.getIntOrDefault(EventColumns.STATUS, -1);

        if (status == -1) {
            return;
        }

        // Codes other than the three known statuses are written as TENTATIVE.
        Status statusProperty = Status.VEVENT_TENTATIVE;

        if (status == EventColumns.STATUS_TENTATIVE) {
            statusProperty = Status.VEVENT_TENTATIVE;
        } else if (status == EventColumns.STATUS_CONFIRMED) {
            statusProperty = Status.VEVENT_CONFIRMED;
        } else if (status == EventColumns.STATUS_CANCELED) {
            statusProperty = Status.VEVENT_CANCELLED;
        }

        log.trace("Event status: {} -> {}", statusProperty, status);

        properties.add(statusProperty);
    }

    private void addSummary() {
        String summary = reader.getString(EventColumns.TITLE);

        if (!TextUtils.isEmpty(summary)) {
            properties.add(new Summary(summary));
        }
    }

    private void addTransparency() {
        int transparency = reader.getInt(EventColumns.TRANSPARENCY);

        // Opaque and other both map to OPAQUE, and every remaining value, including unknown ones,
        // becomes TRANSPARENT.
        if (transparency == EventColumns.TRANSPARENCY_OPAQUE
                || transparency == EventColumns.TRANSPARENCY_OTHER) {
            properties.add(Transp.OPAQUE);
        } else {
            properties.add(Transp.TRANSPARENT);

        }
    }

    private void addUrl() {
        // Reads a column literally named customAppUri, and text that fails URI creation adds no
        // URL.
        String url = reader.getString("customAppUri");

        if (!TextUtils.isEmpty(url)) {
            try {
                properties.add(new Url(net.fortuna.ical4j.util.Uris.create(url)));
            } catch (Exception e) {
            }
        }
    }

    private void addDescription() {
        String description = reader.getString(EventColumns.DESCRIPTION);

        if (!TextUtils.isEmpty(description)) {
            properties.add(new Description(description));
        }
    }

    // Non recurring events with a dtend get a duration instead of the dtend
    private void fixDtEnd() {
        // Only recurring events can reach the swap: events without DTEND, non-recurring ones and
        // those that already have DURATION return early.
        if (!hasProperty(Property.DTEND)) {
            return;
        }

        if (isNonRecurring()) {
            return;
        }

        if (hasProperty(Property.DURATION)) {
            return;
        }

        DtEnd dend = (DtEnd) properties.getProperty(Property.DTEND);

        properties.remove(dend);

        DtStart dstart = (DtStart) properties.getProperty(Property.DTSTART);

        // The duration spans start to end, so a start of 10:00 and an end of 11:30 give PT1H30M.
        properties.add(new Duration(dstart.getDate(), dend.getDate()));

        log.warn("Fixed wrong dtend.");
    }

    private boolean hasProperty(String tag) {
        Content content = properties.getProperty(tag);

        // A property whose value is empty counts as absent.
        return content != null && !TextUtils.isEmpty(content.getValue());
    }

    private boolean isAllDay() {
        // Only the value 1 marks an all-day event, and any other value is treated as timed.
        return reader.getInt(EventColumns.ALL_DAY) == 1;
    }

    private boolean isNonRecurring() {
        // Any one of RRULE, EXRULE, RDATE or EXDATE makes the event recurring. All of them are
        // added before fixDtEnd runs, which is why fixDtEnd comes last.
        return !hasProperty(Property.RRULE)
                && !hasProperty(Property.EXRULE) && !hasProperty(Property.RDATE)
                && !hasProperty(Property.EXDATE);
    }

    public VEvent toVEvent(CursorTool reader, String instanceUid) throws Exception {
        this.reader = reader;

        this.properties = new PropertyList();

        eventId = reader.getLong(EventColumns.ID);

        // The order matters: DTSTART and DTEND must exist before fixDtEnd reads them, and
        // addDuration depends on the DTEND column rather than on the DTEND property.
        addDtStart();
        addTransparency();
        addDtEnd();
        addDuration();
        addOrganizer();
        addSummary();
        addDescription();
        addLocation();
        addStatus();
        addAlarms();
        if (includeCustomUri) {
            addUrl();
        }
        addExDate();
        addRDate();
        addExRule();
        addRRule();
        addAttendees();
        addDtStamp();
        addCategories();
        addAttachments();
        addUid(instanceUid);
        addClazz();
        
        fixDtEnd();
        
        // Create real VEVENT
        VEvent createdVEvent = new VEvent(properties);

        // Rows with a non-zero ORIGINAL_EVENT or ORIGINAL_INSTANCE_TIME are registered as
        // exceptions of another event's recurrence, and the rest as plain events.
        if (hasTimeColumns(reader)) {
            timeZoneAdjuster.addRecurrence(createdVEvent, eventId,
                    reader.getLong(EventColumns.ORIGINAL_EVENT), reader.getLong(EventColumns.ORIGINAL_INSTANCE_TIME), reader.getInt(EventColumns.ORIGINAL_ALL_DAY) == 1);
        } else {
            timeZoneAdjuster.addEvent(createdVEvent, eventId);
        }

        return createdVEvent;
    }

    private void addUid(String instanceUid) {
        properties.add(createUid(reader, instanceUid, appendTimestamp));
    }

    // Parses comma separated "start/end" periods
    private PeriodList parsePeriodList(String string) throws Exception {
        if (TextUtils.isEmpty(string)) {
            return null;
        }

        // Creates a UTC period list.
        PeriodList periods = new PeriodList(true);

        for (String period : Splitter.on(",").split(string)) {
            // Text before the slash is the period start and text after it is the end, and each
            // side is parsed by parseDateTime.
            String fromDate = period.split("/")[0];

            String toDate = period.split("/")[1];

            periods.add(new Period(parseDateTime(fromDate), parseDateTime(toDate)));
        }

        log.debug("Converted form google ex/rdate to iCal ex/rdate: {} -> {}", string,
                periods);

        // An empty result becomes null, so callers add no property.
        return periods.size() == 0 ? null : periods;
    }

    /**
     * Parses comma separated dates.
     * 
     * @param isAllDay
     *            If true, a list consisting of date values is created.
     */
    private DateList parseDateList(boolean isAllDay, String string)
            throws Exception {
        if (TextUtils.isEmpty(string)) {
            return null;
        }

        DateList list;

        if (isAllDay) {
            // All-day lists are typed DATE, and each parsed DateTime is narrowed to a Date below.
            list = new DateList(Value.DATE);
        } else {
            list = new DateList();
        }

        for (String value : Splitter.on(",").split(string)) {
            DateTime parsedDate = parseDateTime(value);

            if (isAllDay) {
                list.add(new Date(parsedDate));
            } else {
                list.add(parsedDate);
            }

        }

        log.debug("Converted form google ex/rdate to iCal ex/rdate: {} -> {}", string, list);

        return list.size() == 0 ? null : list;
    }

    // Accepts an optional time zone id prefix separated by ";"
    private DateTime parseDateTime(String dateString) throws Exception {
        TimeZone timeZone = null;
        String date = dateString;

        // For example, Europe/Berlin;value applies that registry zone to the parsed value. An id
        // the registry does not know gives a null zone, and the value is then left without one.
        if (date.contains(";")) {
            String[] timeZoneAndDate = date.split(";");
            timeZone = timeZoneRegistry.getTimeZone(timeZoneAndDate[0]);
            date = timeZoneAndDate[1];
        }

        DateTime parsedDate = null;

        try {
            // Tries ical4j's iCal format first, then the year-month-day pattern.
            parsedDate = new DateTime(date);
        } catch (ParseException e) {
            log.error("Datetime could not be parsed: " + dateString + " trying ISO8601.", e);

            try {
                parsedDate = new DateTime(dateFormat.parse(date));
            } catch (ParseException e2) {
                log.error("Iso date could not be parsed.", e);
            }
        }

        if (parsedDate != null && timeZone != null) {
            log.debug("Setting timezone.");
            parsedDate.setTimeZone(timeZone);
        }

        // When both parsers fail the exception ends the whole conversion, because every caller
        // lets it propagate.
        if (parsedDate == null) {
            throw new Exception("Reocurrence date could not be parsed: " + dateString);
        }

        return parsedDate;
    }

    private boolean hasTimeColumns(final CursorTool reader) {
        return reader.getLong(EventColumns.ORIGINAL_EVENT) != 0
                || reader.getLong(EventColumns.ORIGINAL_INSTANCE_TIME) != 0;
    }

    static Uid createUid(final CursorTool reader, final String instanceUid,
            boolean appendTimestamp) {
        String realInstanceUid = instanceUid;

        // A non-empty instanceUid is used unchanged, and only otherwise is a UID derived from the
        // row's contents.
        if (TextUtils.isEmpty(instanceUid)) {
            log.trace("Creating uid.");

            // Build a hash of the event's dtstart, dtend, title, description
            // and optionally the export time.
            com.google.common.hash.Hasher uidHasher = Hashing.md5().newHasher();

            addDigestField(uidHasher, reader, EventColumns.DTSTART);

            // Prefer DTEND over DURATION
            if (!addDigestField(uidHasher, reader, EventColumns.DTEND)) {
                addDigestField(uidHasher, reader, EventColumns.DURATION);
            }
            // Prefer TITLE over description
            if (!addDigestField(uidHasher, reader, EventColumns.TITLE)) {
                // If DESCRIPTION is also empty, won't add anything
                addDigestField(uidHasher, reader, EventColumns.DESCRIPTION);
            }
            // Without the timestamp, identical column values give the same UID on every export.
            if (appendTimestamp) {
                uidHasher.putLong(System.currentTimeMillis());
            }

            // The MD5 hash prints as 32 lowercase hex characters, followed by the fixed suffix.
            realInstanceUid = uidHasher.hash().toString() + "-icalimportexport";
            
            log.trace("Event's new UID: {}", realInstanceUid);
        }
        
        return new Uid(realInstanceUid);
    }

    /**
     * Adds a column to a digest and returns whether this column was added. If the column is
     * empty, it will be skipped, so <b>not</b> an empty string was added for null columns - it is skipped.
     */
    private static boolean addDigestField(com.google.common.hash.Hasher uidHasher, CursorTool reader, String columnName) {
        String value = reader.getString(columnName);

        if (!TextUtils.isEmpty(value)) {
            uidHasher.putUnencodedChars(value);
            log.trace("Adding {} to digest.", columnName);
            return true;
        } else {
            log.trace("Not adding {} to digest.", columnName);
            return false;
        }
    }

    private void setDateValue(long time, DateProperty dateProperty,
            TimeZone timeZone) {
        // The DateTime keeps the exact instant: setting a zone only changes how it is written, and
        // without a zone the value is written in UTC.
        DateTime date = new DateTime(time);

        if (timeZone != null) {
            date.setTimeZone(timeZone);
        } else {
            date.setUtc(true);
        }

        dateProperty.setDate(date);

    }
}
