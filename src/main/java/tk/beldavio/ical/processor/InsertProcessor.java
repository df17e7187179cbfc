/*
 * Imports iCalendar VEVENTs into one Android calendar through a content provider, inserting new
 * rows or updating matching ones together with their reminders and attendees. importEvents checks
 * its inputs, takes an inter-process lock unless the run is CalDAV, loads events through a
 * streaming or whole-calendar importer, builds the per-calendar writers in initialize, and may
 * purge or clean the calendar first. Each event is then converted to ContentValues and matched
 * against stored rows, and it is either updated or inserted. AlarmSync and AttendeeSync are built
 * before the event row is written so they can set HAS_ALARM and HAS_ATTENDEE_DATA in the written
 * values, and they are applied once the row id is known. Every outcome is reported to the
 * CountingProcessListener, and the finally block releases the lock, closes the lifecycle, clears
 * the importer and sends a calendar-changed notification.
 */
package tk.beldavio.ical.processor;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.SneakyThrows;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.RecurrenceId;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.tasks.CalendarLoadTask;
import tk.beldavio.ical.exceptions.CalendarNotFoundException;
import tk.beldavio.ical.exceptions.InvalidAdapterException;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.exceptions.missingproperty.DtEndMissing;
import tk.beldavio.ical.exceptions.missingproperty.DtStartMissing;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.ExtendedPropertyHelper;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.converter.ContentValuesComparator;
import tk.beldavio.ical.model.converter.VAlarmConverter;
import tk.beldavio.ical.model.converter.VAttendeeConverter;
import tk.beldavio.ical.model.converter.VEventConverter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.AttendeeColumns;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._import.EventImporter;
import tk.beldavio.ical.processor._import.EventImporter2;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.processor._import.ReminderProcessor;
import tk.beldavio.ical.processor._import.StreamingImportContext;
import tk.beldavio.ical.processor._import.tag.ImportHandler;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.ical.tools.UriTools;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.interprocessexclusion.LockAcquirer;
import tk.beldavio.ical.tools.interprocessexclusion.LockHolder;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;
import tk.beldavio.ical.tools.provider.AccountProvider;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.ical.tools.timezone.TimeZoneNotFoundException;
import tk.beldavio.ical.tools.timezone.TimeZoneResolver;
import tk.beldavio.icalimportexport.R;

/**
 * The instance fields set in importEvents and initialize are shared by importEvent, the delete
 * helpers and both inner sync classes, so they hold the state of whichever import call last set
 * them.
 */
public class InsertProcessor extends ProcessLifecycle {

    private static final Logger log = LoggerFactory.getLogger(InsertProcessor.class.getName());
    private CountingProcessListener listener;
    /**
     * Stays null until a calendar with a non-empty name is imported, and keeps its earlier value
     * when a later calendar's name is empty; it is passed to every updateEvent call.
     */
    private String calendarName = null;
    /**
     * The provider supplied by the caller; providerHandler is derived from it in initialize.
     */
    private BaseProvider baseProvider;
    /**
     * All reads and writes go through this handler: for local calendars it is an AccountProvider
     * wrapping baseProvider, otherwise it is baseProvider itself.
     */
    private BaseProvider providerHandler;
    /**
     * Performs tag bookkeeping: it removes tag holder events after a full delete, deletes tags of
     * purged events and updates tags for processed ids at the end of a run.
     */
    private ImportHandler calendarCleaner;

    /**
     * Read once in the constructor and handed to EventImporter2 whenever initialize builds a new
     * writer.
     */
    private boolean keepTimeZone;

    /**
     * Source of the VEVENTs for the current run; replaced on each importEvents call and cleared in
     * its finally block.
     */
    private EventImporter importer;

    private ReminderProcessor alarmWriter;
    private ImportConfiguration configuration;
    private AndroidCalendar calendar;
    private EventImporter2 eventWriter;
    /**
     * Copied from the target calendar at the start of importEvents so the matching lookups and the
     * start, finish and failure logs can use it.
     */
    private long calendarId;

    private VEventConverter eventConverter;
    private VAlarmConverter alarmConverter;
    private VAttendeeConverter attendeeConverter;

    /**
     * Tries one provider delete covering every event of the calendar and reports the count as a
     * single DELETE success. If that throws, it queries the matching ids, builds one delete
     * operation per row and applies them as a batch. Tag holder events are removed afterwards, but
     * only when neither path ended in an uncaught exception.
     */
    public static void deleteCalendarEvents(AndroidCalendar calendar, BaseProvider providerHandler,
                                            CountingProcessListener listener, ImportHandler calendarCleaner) {
        String whereClause = EventColumns.CALENDAR_ID + " = ?";

        // Synced calendars only match rows whose DELETED column is 0, so rows already flagged
        // deleted are left alone; local calendars match every row of the calendar.
        if (!calendar.isLocal()) {
            whereClause += " AND " + EventColumns.DELETED + " = 0";
        }

        try {
            int deletedCount = providerHandler.delete(EventColumns.CONTENT_URI, whereClause,
                    new String[]{calendar.getIdAsString()});
            listener.onEvent(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS, 0, null, null, deletedCount,
                    null);
        }
        catch (Exception e) {
            // Fallback path: the same selection is reused to collect row ids, so it targets the
            // same rows as the failed bulk delete.
            log.error("Complete calendar deleting failed, will use bulk delete…");
            ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();

            Cursor cursor = null;
            try {

                cursor = providerHandler.query(EventColumns.CONTENT_URI,
                        new String[]{EventColumns.ID}, whereClause, new String[]{calendar.getIdAsString()}, null);

                while (cursor.moveToNext()) {
                    contentProviderOperations.add(providerHandler.newDelete(UriTools.appendId(
                            EventColumns.CONTENT_URI, cursor.getLong(0))).build());
                }
            }
            finally {
                IoUtils.close(cursor);
            }

            // With no matching rows, no batch is sent and no DELETE event is reported on this
            // path.
            if (contentProviderOperations.size() > 0) {
                int[] numDeletedPerBatch = providerHandler.countResults(AndroidCalendar.AUTHORITY,
                        contentProviderOperations);

                listener.onEvent(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS, 0, null, null,
                        numDeletedPerBatch[1], null);
            }
        }

        calendarCleaner.removeTagHolderEvents();
    }

    /**
     * True when either a whole-calendar purge or a per-event purge is configured; in that case
     * AlarmSync and AttendeeSync begin an existing event with empty lists instead of reading its
     * stored rows.
     */
    private boolean shouldUpdateExisting() {
        return configuration.getPurge() || configuration.getPurgeEvents();
    }

    /**
     * Convenience constructor that sends state changes and acquires the provider.
     */
    public InsertProcessor(Context context, BaseProvider providerHandler, CountingProcessListener listener) {
        this(context, true, providerHandler, listener, true);
    }

    public InsertProcessor(Context context, boolean sendStateChanges, BaseProvider baseProvider,
                           CountingProcessListener listener, boolean shouldAcquireProvider) {
        super(context, shouldAcquireProvider, sendStateChanges);

        this.listener = listener;
        this.baseProvider = baseProvider;

        // Taken from the preference store's isEnableQuiteFailedLogging value.
        keepTimeZone = PreferenceStore
                .getInstance(context)
                .isEnableQuiteFailedLogging();
    }

    /**
     * Removes rows of the current calendar whose DELETED column is 1. All (id, key) pairs are read
     * and the cursor is closed before any delete runs. Below API 14 the key is the row's SYNC_ID
     * string; from API 14 on it is the row id again. An empty key deletes the row by its URI.
     * Otherwise the delete matches the row id or any row whose ORIGINAL_EVENT equals the key.
     */
    private void deleteAlreadyDeleted() {
        List<Pair<String, String>> alreadyDeletedEvents = new LinkedList<Pair<String, String>>();

        Cursor cursor = null;
        try {
            QueryBuilder queryBuilder = new QueryBuilder();
            queryBuilder.setUri(EventColumns.CONTENT_URI);
            queryBuilder.setProjection(new String[]{EventColumns.ID, EventColumns.SYNC_ID});
            queryBuilder.where(EventColumns.CALENDAR_ID, calendar.getId());
            queryBuilder.and(EventColumns.DELETED, 1);

            cursor = queryBuilder.build2().query(providerHandler);

            while (cursor.moveToNext()) {
                // Example: on API 14 or later, a flagged row with id 42 yields the pair ("42",
                // "42").
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    alreadyDeletedEvents.add(new Pair<String, String>(Long.toString(cursor.getLong(0)),
                            cursor.getString(1)));
                }
                else {
                    alreadyDeletedEvents.add(new Pair<String, String>(Long.toString(cursor.getLong(0)),
                            Long.toString(cursor.getLong(0))));
                }
            }
        }
        finally {
            IoUtils.close(cursor);
        }

        int rowsDeletedSum = 0;
        int rowsDeleted = 0;
        // Slot 0 always holds the calendar id; slots 1 and 2 are overwritten for each pair, giving
        // ["calendar id", "42", "42"] for the example above.
        String[] deleteSelectionArgs = new String[]{calendar.getIdAsString(), "", ""};
        for (Pair<String, String> alreadyDeletedEvent : alreadyDeletedEvents) {
            deleteSelectionArgs[1] = alreadyDeletedEvent.first;
            deleteSelectionArgs[2] = alreadyDeletedEvent.second;

            // Only reachable with an empty key, which means an empty or null SYNC_ID read below
            // API 14.
            if (TextUtils.isEmpty(alreadyDeletedEvent.second)) {
                // Direct id delete
                rowsDeleted = providerHandler
                        .delete(Uri.withAppendedPath(EventColumns.CONTENT_URI, alreadyDeletedEvent.first),
                                null, null);
            }
            else {
                String whereClause = EventColumns.CALENDAR_ID + " = ? AND (" + EventColumns.ID
                        + " = ? OR " + EventColumns.ORIGINAL_EVENT + " = ?)";
                rowsDeleted = providerHandler.delete(EventColumns.CONTENT_URI, whereClause,
                        deleteSelectionArgs);
            }

            // The sum is used only for the log line below.
            rowsDeletedSum += rowsDeleted;
        }

        if (rowsDeletedSum > 0) {
            log.info("Deleted {} already deleted local events", rowsDeletedSum);
        }
    }

    /**
     * Only logs the writer's skipped counts; the import loop itself stops when
     * listener.shouldCancel() returns true.
     */
    public void cancel() {
        if (eventWriter != null) {
            eventWriter.logSkippedCounts();
        }
    }

    /**
     * Deletes every attendee row of the event. A count is reported only when rows were removed,
     * and a failure is reported as one FAILED attendee delete without being rethrown.
     */
    private void deleteAttendees(long eventId) {
        try {
            int attendeesDeleted = providerHandler.delete(AttendeeColumns.CONTENT_URI,
                    AttendeeColumns.EVENT_ID + " = ?", new String[]{Long.toString(eventId)});

            if (attendeesDeleted > 0) {
                listener.onAttendee(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS, eventId, null,
                        null, attendeesDeleted, null);
            }
        }
        catch (Exception e) {
            listener.onAttendee(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.FAILED, eventId, null, null, 1, e);
        }
    }

    /**
     * Entry point for adapter input; the in-memory calendar argument is null.
     */
    public void importFromAdapter(AndroidCalendar calendar, CredentialInputAdapter adapter, ArrayList<Reminder> reminders,
                                  ImportConfiguration configuration) {
        importEvents(calendar, adapter, null, reminders, configuration);
    }

    /**
     * Entry point for an already parsed calendar; the adapter argument is null.
     */
    public void importCalendar(AndroidCalendar calendar, Calendar iCalCalendar, ArrayList<Reminder> reminders,
                               ImportConfiguration configuration) {
        importEvents(calendar, null, iCalCalendar, reminders, configuration);
    }

    /**
     * SneakyThrows lets the catch block rethrow checked exceptions unchanged without declaring
     * them. initialize must run after importer.loadEvents because it hands the current importer to
     * ReminderProcessor and EventImporter2.
     */
    @SneakyThrows
    private void importEvents(AndroidCalendar calendar, CredentialInputAdapter adapter, Calendar iCalCalendar,
                              ArrayList<Reminder> reminders, ImportConfiguration configuration) {
        LockHolder lockHolder = null;

        try {
            // At least one source is required. When both are given, the adapter wins: streaming
            // always reads from it, and the non-streaming branch prefers it over iCalCalendar.
            if (iCalCalendar == null && adapter == null) {
                throw new InvalidAdapterException();
            }

            if (calendar == null) {
                throw new CalendarNotFoundException();
            }

            // Set before anything can fail so that the failure log in the catch block can report
            // the calendar id.
            calendarId = calendar.getId();
            if (!TextUtils.isEmpty(calendar.getName())) {
                calendarName = calendar.getName();
            }

            if (isEnabled()) {
                ProcessLogger.logStart(ProcessLogger.PROCESSTYPE.IMPORT, adapter, calendar);
                log.info(configuration.toString());
            }

            // Paired with close() in the finally block; the lock is taken only after open()
            // succeeds.
            open();

            // CalDAV runs take no lock; other runs hold an "IMPORT" lock for the target calendar
            // until the finally block releases it.
            if (!configuration.getIsCaldav()) {
                lockHolder = LockAcquirer.acquire("IMPORT", getContext(), calendar, listener);
            }

            listener.onStarted();

            // Importer
            if (configuration.getUseStreamProcessing()) {
                // Streaming mode reads events through the adapter and never uses iCalCalendar.
                importer = new StreamingImportContext(getContext(), adapter, listener, configuration);
            }
            else {
                Calendar calendarToImport;

                if (adapter != null) {
                    ParseProgressListener parseProgressListener = new ParseProgressListener(listener, getContext(),
                            configuration.getUseErrorRecovery());

                    // The adapter is parsed into a Calendar through CalendarLoadTask, and parse
                    // progress and error recovery go through ParseProgressListener.
                    calendarToImport = CalendarLoadTask.loadCachedCalendar(getContext(), adapter, configuration,
                            parseProgressListener);
                }
                else {
                    calendarToImport = iCalCalendar;
                }

                importer = new EventImporter(calendarToImport);
            }

            importer.loadEvents();

            initialize(configuration, calendar);

            // Adds the number of loaded events to the listener's total before any event is
            // processed.
            listener.addCount(importer.eventCount());

            if (isEnabled()) {
                log.info("Found {} events. Inserting into calendar: {}, has reminder: {}", new Object[]{
                        importer.eventCount(), calendarId, reminders != null && !reminders.isEmpty()});
            }

            // Purge existing events before importing
            if (configuration.getPurge()) {
                listener.onFinished(getContext().getString(R.string.progress_deleting_vevents), true, false);
                deleteCalendarEvents(this.calendar, providerHandler, listener, calendarCleaner);
            }
            else if (this.calendar.shouldCleanDeletedEvents()) {
                deleteAlreadyDeleted();
            }

            // Ids of inserted or updated events, handed to the tag cleaner after the loop.
            List<Long> processedEventIds = new LinkedList<Long>();
            Map<String, Integer> requestIds = null;

            // The map from UID to last seen SEQUENCE exists only when events with the same UID
            // should be connected.
            if (configuration.getConnectWithSameUid()) {
                requestIds = new HashMap<String, Integer>();
            }

            // A failing event is reported as one failed insert and the loop continues.
            // Cancellation is checked after every event, including events the UID filter skips,
            // and the cancellation exception goes through the catch and finally blocks like any
            // other failure.
            for (VEvent event : importer.getEvents()) {
                if (configuration.matchesUidFilter(event)) {
                    try {
                        if (requestIds != null) {
                            recordSequence(requestIds, event);
                        }

                        importEvent(event, reminders, processedEventIds);
                    }
                    catch (Exception e) {
                        listener.onEvent(ProcessListener.OPERATION.INSERT, ProcessListener.STATE.FAILED, 0, event, null, 1,
                                e);
                    }
                }

                if (listener.shouldCancel()) {
                    throw new ProcessingCancelledException();
                }
            }

            // Reached only when the loop finished without cancellation.
            calendarCleaner.updateTags(listener, processedEventIds);

            if (isEnabled()) {
                ProcessLogger.logFinish(ProcessLogger.PROCESSTYPE.IMPORT, adapter, calendarId, listener.getSuccess());
            }

            // The input source is deleted only after a run that did not throw.
            if (configuration.getDeleteFileAfterImport()) {
                deleteInputSource(adapter);
            }
        }
        catch (Exception e) {
            // The failure is logged with the current success count and then rethrown unchanged.
            if (isEnabled()) {
                ProcessLogger.logFailure(ProcessLogger.PROCESSTYPE.IMPORT, adapter, e, listener.getSuccess(), calendarId);
            }

            throw e;
        }
        finally {
            // A writer from an earlier call can still be present here if this run failed before
            // initialize.
            if (configuration != null && !configuration.getIsCaldav() && eventWriter != null) {
                eventWriter.logSkippedCounts();
            }

            if (lockHolder != null) {
                lockHolder.release();
            }

            close();

            if (importer != null) {
                importer.clear();
            }

            // Sent on success, failure and cancellation alike.
            CalendarManager.notifyCalendarChanged(getContext());
        }

    }

    /**
     * For a master event whose UID was already seen with the same sequence number, adds a
     * RECURRENCE-ID equal to its own DTSTART. Example: two VEVENTs with UID "a" and no SEQUENCE;
     * the first stores a→0, and the second finds 0 equal to its 0 and gets a RECURRENCE-ID. If the
     * second had SEQUENCE 1, it would stay unchanged and the map would become a→1. Events without
     * a UID are ignored.
     */
    private void recordSequence(Map<String, Integer> requestIds, VEvent event) {
        if (event.getUid() != null) {
            String uid = event.getUid().toString();

            if (event.getRecurrenceId() == null && requestIds.containsKey(uid)) {
                Integer requestSequence = requestIds.get(uid);

                int eventSequence;
                if (event.getSequence() != null) {
                    eventSequence = event.getSequence().getSequenceNo();
                }
                else {
                    eventSequence = 0;
                }

                if (requestSequence == eventSequence) {
                    event.getProperties().add(new RecurrenceId(event.getStartDate().getDate()));
                }
            }

            // The map is updated for every event with a UID, including events that already carry a
            // RECURRENCE-ID.
            int sequenceNo;
            if (event.getSequence() != null) {
                sequenceNo = event.getSequence().getSequenceNo();
            }
            else {
                sequenceNo = 0;
            }

            requestIds.put(uid, sequenceNo);
        }
    }

    /**
     * Any exception is only logged and the run still counts as a success; the boolean result is
     * logged as well.
     */
    private void deleteInputSource(CredentialInputAdapter adapter) {
        try {
            boolean success = adapter
                    .getConnectionHandle(getContext(), null)
                    .delete2(getContext());

            log.info("Deleted input source {}", success);
        }
        catch (Exception e) {
            log.error("Deleting of input source failed. ", e);
        }
    }

    /**
     * Rebuilds the provider handler, tag cleaner, writers and converters only when the
     * configuration or calendar object differs by reference from the last call. All of them share
     * one providerHandler and one TimeZoneResolver.
     */
    private void initialize(ImportConfiguration configuration, AndroidCalendar calendar) {
        if (this.configuration == configuration && this.calendar == calendar) {
            log.debug("Initialization not needed anymore…");

            return;
        }

        this.calendar = calendar;
        this.configuration = configuration;

        // Local calendars are written through an AccountProvider wrapping the base provider.
        if (calendar.isLocal()) {
            providerHandler = new AccountProvider(baseProvider, calendar);

            log.debug("Inserting into local account.");
        }
        else {
            providerHandler = baseProvider;

            log.debug("Inserting into synced account.");
        }

        calendarCleaner = ImportHandler.create(configuration, calendar, providerHandler, getContext());

        alarmWriter = new ReminderProcessor(providerHandler, importer, configuration);

        // The resolver uses the configuration's default VTIMEZONE and is shared by the event
        // writer and the event converter.
        TimeZoneResolver timeZoneResolver = new TimeZoneResolver(TimeZoneRegistryFactory.getInstance().createRegistry(),
                getContext(), configuration.getDefaultVTimezone());
        eventWriter = new EventImporter2(providerHandler, importer, configuration, calendar, keepTimeZone,
                timeZoneResolver);

        eventConverter = new VEventConverter(configuration, calendar, timeZoneResolver, listener);
        alarmConverter = new VAlarmConverter();
        attendeeConverter = new VAttendeeConverter(configuration);
    }

    /**
     * Converts one VEVENT, optionally skips it, finds the stored rows it should replace, then
     * updates each of them or inserts a new row. The sync objects are built before the event write
     * because they put HAS_ALARM and HAS_ATTENDEE_DATA into the values being written. They are
     * applied afterwards because they need the row id.
     */
    private void importEvent(VEvent event, ArrayList<Reminder> reminders, List<Long> processedEventIds)
            throws ParseException, DtEndMissing, DtStartMissing, TimeZoneNotFoundException {

        configuration.notifyEvent(event);

        // When both DTSTART and DTEND values end in 000000, "T000000" is stripped so both become
        // date-only values, for example YYYYMMDDT000000 becomes YYYYMMDD.
        if (configuration.getFixT000000ToAllDay()) {
            DateProperty dtStart = event.getStartDate();
            DateProperty dtEnd = event.getEndDate();
            if (dtStart != null && dtEnd != null) {
                String startDateValue = dtStart.getValue();
                String endDateValue = dtEnd.getValue();
                if (startDateValue.endsWith("000000") && endDateValue.endsWith("000000")) {
                    dtStart.setDate(new Date(startDateValue.replace("T000000", "")));
                    dtEnd.setDate(new Date(endDateValue.replace("T000000", "")));
                }
            }
        }

        // A conversion exception propagates to the loop in importEvents, which reports it as a
        // failed insert.
        ContentValues values = eventConverter.convert(event);

        // The event is skipped only when ALL_DAY is present and equals 1.
        if (configuration.getSkipAllDayEvents() && values.containsKey(EventColumns.ALL_DAY)
                && values.getAsInteger(EventColumns.ALL_DAY) == 1) {

            listener.onEvent(ProcessListener.OPERATION.INSERT, ProcessListener.STATE.SKIPPED, 0, event, values, 1, null);

            return;
        }

        List<Long> idsToUpdate;

        String uid = EventTools.getEventUid(event);

        // A preset event id replaces the lookup and always yields exactly one target, even if no
        // such row exists.
        if (configuration.hasEventId()) {
            idsToUpdate = new ArrayList<Long>();
            idsToUpdate.add(configuration.getEventId());

            log.debug("Using preset eventid.");
        }
        else if (values.containsKey(EventColumns.ORIGINAL_INSTANCE_TIME)) {
            // Recurrence exceptions pass their ORIGINAL_INSTANCE_TIME to the lookup, and other
            // events pass 0; extended search is on unless the configuration disables it.
            idsToUpdate = EventTools.findMatchingEventIds(providerHandler, values,
                    values.getAsLong(EventColumns.ORIGINAL_INSTANCE_TIME), calendarId, uid, !configuration.getDontUseExtendedSearch());
        }
        else {
            idsToUpdate = EventTools.findMatchingEventIds(providerHandler, values, 0, calendarId, uid, !configuration.getDontUseExtendedSearch());
        }

        log.trace("Found ids to update: {}", idsToUpdate.size());

        if (idsToUpdate.size() > 1) {
            log.warn("Multiple entries found for updateing: {}, this should not happen.", idsToUpdate.size());
        }

        // With per-event purge, every matched row is deleted and the list emptied, so the event
        // goes down the insert path.
        if (configuration.getPurgeEvents() && idsToUpdate.size() > 0) {

            deleteEvents(idsToUpdate, event);

            idsToUpdate.clear();
        }

        if (idsToUpdate.size() > 0) {
            for (Long idToUpdate : idsToUpdate) {

                // With several targets, each gets its own copy because the flag computation and
                // the sync constructors write into the values; with a single target the converted
                // values are reused.
                ContentValues updateValues = idsToUpdate.size() > 1 ? new ContentValues(values) : values;

                try {
                    // The sync objects read the reminders and attendees stored for this id and
                    // write the has-alarm and has-attendee flags into updateValues before the row
                    // update.
                    AlarmSync alarmSync = new AlarmSync(event, updateValues, idToUpdate, reminders);
                    AttendeeSync attendeeSync = new AttendeeSync(event, updateValues, idToUpdate);

                    computeEventFlag(uid, updateValues, idToUpdate);

                    long processedEventId = updateEvent(event, updateValues, idToUpdate);

                    // updateEvent returns 0 only when the writer threw; the id is then not
                    // recorded and its reminders and attendees are left untouched.
                    if (processedEventId != 0) {
                        processedEventIds.add(processedEventId);
                        alarmSync.applyAlarms(processedEventId);
                        attendeeSync.applyAttendees(processedEventId);
                    }
                }
                catch (Exception e) {
                    // A failure for one target is reported, and the remaining targets are still
                    // processed.
                    listener.onEvent(ProcessListener.OPERATION.UPDATE, ProcessListener.STATE.FAILED, idToUpdate, event,
                            updateValues, 1, e);
                }
            }
        }
        else {
            try {

                // With event id 0, both sync objects start from empty stored lists.
                AlarmSync alarmSync = new AlarmSync(event, values, reminders);
                AttendeeSync attendeeSync = new AttendeeSync(event, values);
                putEventFlag(uid, values);

                long processedEventId = insertEvent(event, values);

                if (processedEventId != 0) {
                    processedEventIds.add(processedEventId);
                    alarmSync.applyAlarms(processedEventId);
                    attendeeSync.applyAttendees(processedEventId);
                }
            }
            catch (Exception e) {
                listener.onEvent(ProcessListener.OPERATION.INSERT, ProcessListener.STATE.FAILED, 0, event, values, 1, e);
            }
        }
    }

    /**
     * Insert-path variant: id 0 skips the lookup of stored extended properties.
     */
    private void putEventFlag(String uid, ContentValues values) {
        computeEventFlag(uid, values, 0);
    }

    /**
     * Sets HAS_EXTENDED_PROPERTIES to 1 in either of two cases: UID_2445 is null and the event has
     * a UID, or a tag is configured and the calendar supports extended properties. Because &&
     * binds tighter than ||, these are the two alternatives. Otherwise an existing row gets 1 only
     * when it already has at least one extended property row. Example: an insert with no tag while
     * UID_2445 is non-null gets 0.
     */
    private void computeEventFlag(String uid, ContentValues values, long idToUpdate) {
        int value = 0;

        if (EventColumns.UID_2445 == null && !TextUtils.isEmpty(uid)
                || !TextUtils.isEmpty(configuration.getTag()) && calendar.supportsExtendedProperties()) {
            value = 1;
        }
        else if (idToUpdate != 0) {
            Cursor cursor = null;
            try {
                cursor = providerHandler.query(ExtendedPropertyHelper.contentUri,
                        new String[]{ExtendedPropertyHelper._ID},
                        ExtendedPropertyHelper.EVENT_ID + " = " + idToUpdate, null, null);

                if (cursor.getCount() > 0) {
                    value = 1;
                }
            }
            catch (Exception e) {
                // A failed lookup leaves the flag at 0
            }
            finally {
                IoUtils.close(cursor);
            }
        }

        values.put(EventColumns.HAS_EXTENDED_PROPERTIES, value);
    }

    /**
     * Deletes each id separately. A failure is reported for that id, its tags are deleted either
     * way, and one summed success report follows if any row went away.
     */
    private void deleteEvents(List<Long> idsToUpdate, VEvent event) {
        int eventsDeleted = 0;

        for (Long eventId : idsToUpdate) {
            try {
                eventsDeleted += providerHandler.delete(UriTools.appendId(EventColumns.CONTENT_URI, eventId), null, null);
            }
            catch (Exception e) {
                listener.onEvent(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.FAILED, eventId, event, null, 1, e);
            }

            calendarCleaner.deleteTags(eventId);
        }

        if (eventsDeleted > 0) {
            listener.onEvent(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS, 0, event, null, eventsDeleted,
                    null);
        }
    }

    /**
     * Removes every reminder of the event; success is reported only when rows were deleted, and a
     * failure is reported without being rethrown.
     */
    private void deleteReminders(long eventId) {
        try {
            int alarmsDeleted = providerHandler.delete(
                    Reminder.CONTENT_URI,
                    Reminder.EVENT_ID + " = ?",
                    new String[]{Long.toString(eventId)});

            if (alarmsDeleted > 0) {
                listener.onAlarm(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS, eventId, null, null,
                        alarmsDeleted, null);
            }
        }
        catch (Exception e) {
            listener.onAlarm(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.FAILED, eventId, null, null, 1, e);
        }
    }

    /**
     * Maps the writer result to a listener state: above 0 is SUCCESS, 0 is QUITE_FAILED and below
     * 0 is SKIPPED. In all three cases the id is returned, so reminders and attendees are still
     * synced; 0 is returned only when the writer threw.
     */
    private long updateEvent(VEvent event, ContentValues values, long idToUpdate) {
        log.debug("This will be update: desc: [{}], uid: [{}]", event.getSummary(), event.getUid());

        try {
            int result = eventWriter.updateEvent(calendarName, idToUpdate, values, event);

            if (result > 0) {
                listener.onEvent(ProcessListener.OPERATION.UPDATE, ProcessListener.STATE.SUCCESS, idToUpdate, event, values, 1,
                        null);
            }
            else if (result == 0) {
                listener.onEvent(ProcessListener.OPERATION.UPDATE, ProcessListener.STATE.QUITE_FAILED, idToUpdate, event, values,
                        1, null);
            }
            else {
                listener.onEvent(ProcessListener.OPERATION.UPDATE, ProcessListener.STATE.SKIPPED, idToUpdate, event, values, 1, null);
            }

            return idToUpdate;
        }
        catch (Exception e) {
            listener.onEvent(ProcessListener.OPERATION.UPDATE, ProcessListener.STATE.FAILED, idToUpdate, event, values, 1, e);
        }

        return 0;
    }

    /**
     * Returns the new row id; 0 means either no row was created (reported as QUITE_FAILED) or the
     * writer threw (reported as FAILED).
     */
    private long insertEvent(VEvent event, ContentValues values) {
        try {
            long processedEventId = eventWriter.insertEvent(event, values);

            if (processedEventId != 0) {
                listener.onEvent(ProcessListener.OPERATION.INSERT, ProcessListener.STATE.SUCCESS, processedEventId, event, values,
                        1, null);
            }
            else {
                listener.onEvent(ProcessListener.OPERATION.INSERT, ProcessListener.STATE.QUITE_FAILED, 0, event, values, 1, null);
            }

            return processedEventId;
        }
        catch (Exception e) {
            listener.onEvent(ProcessListener.OPERATION.INSERT, ProcessListener.STATE.FAILED, 0, event, values, 1, e);
        }

        return 0;
    }

    /**
     * An event listener that can also receive the time zone an event had and the one it was
     * inserted with.
     */
    public interface EventTimeZoneListener extends EventProcessListener {

        void onTimeZonesChanged(VEvent event, TimeZone originalTimezone, TimeZone insertTimeZone);

    }

    /**
     * Plans reminder changes in its constructor and writes them in applyAlarms. Each pending
     * pair's first value decides the action: ContentValuesComparator.currentValue means insert,
     * NO_VALUE means unchanged and reported as skipped, and any other value is the id of a stored
     * reminder to update.
     */
    private class AlarmSync {

        private List<Pair<Long, ContentValues>> pendingAlarms = new ArrayList<Pair<Long, ContentValues>>();
        private List<Exception> failures = new ArrayList<Exception>();
        /**
         * Reminders the event will have after apply; it starts as a copy of the stored ones, grows
         * with each new match, and decides HAS_ALARM.
         */
        private List<ContentValues> plannedAlarms;
        /**
         * Stored reminder rows; each one matched by a new alarm is removed, and for CalDAV the
         * rows left over are deleted.
         */
        private List<ContentValues> existingAlarms;

        private ArrayList<ContentProviderOperation> operations;
        private List<ContentValues> reminderValues;

        private long eventId;

        /**
         * Set only when the per-event reminder purge applies without a full or per-event purge;
         * applyAlarms then deletes all stored reminders first.
         */
        private boolean deleteExisting = false;

        AlarmSync(VEvent event, ContentValues values, ArrayList<Reminder> reminders) {
            this(event, values, 0, reminders);
        }

        /**
         * Three cases: an existing event under purge or reminder purge starts empty, a new event
         * (id 0) starts empty, and otherwise the stored reminder rows of the event are read.
         */
        AlarmSync(VEvent event, ContentValues values, long existingEventId, ArrayList<Reminder> reminders) {
            eventId = existingEventId;

            if (existingEventId != 0 && (shouldUpdateExisting() || configuration.getPurgeReminder())) {
                if (!shouldUpdateExisting()) {
                    deleteExisting = true;
                }

                existingAlarms = new ArrayList<ContentValues>();
            }
            else if (existingEventId == 0) {
                existingAlarms = new ArrayList<ContentValues>();
            }
            else {
                Uri uri = Reminder.CONTENT_URI;
                QueryBuilder queryBuilder = new QueryBuilder(uri);
                queryBuilder.selectColumns(Reminder.PROJECTION);
                queryBuilder.whereClause(Reminder.EVENT_ID, existingEventId);

                Cursor cursor = queryBuilder.build2().query(providerHandler);

                existingAlarms = new CursorTool(cursor).readAllRows();
            }

            // A separate list, so matches added while planning do not change existingAlarms.
            plannedAlarms = new ArrayList<ContentValues>(existingAlarms);

            try {
                // The early return still runs the finally block, so HAS_ALARM then reflects only
                // the stored reminders.
                if (configuration.getSkipRemindersAllDay() && values.getAsInteger(EventColumns.ALL_DAY) == 1) {
                    return;
                }

                List<Object> alarms = new ArrayList<Object>();

                // VALARMs from the event come first, unless skipped, and the configured default
                // Reminders are appended after them.
                if (!configuration.getSkipReminders()) {
                    //noinspection unchecked
                    List<Object> vevent_alarms = event.getAlarms();
                    if (vevent_alarms != null && !vevent_alarms.isEmpty()) {
                        alarms.addAll(vevent_alarms);
                    }
                }

                if (reminders != null) {
                    for (Reminder reminder : reminders) {
                        alarms.add(reminder);
                    }
                }

                ContentValues alarmValues;
                for (Object alarmObject : alarms) {
                    try {
                        if (alarmObject instanceof VAlarm) {
                            alarmValues = alarmConverter.convert((VAlarm) alarmObject, values, eventId, calendar);
                        }
                        else {
                            // A default Reminder is added only when nothing is planned yet or
                            // alwaysAddReminder is on. Because Reminders sit at the end of the
                            // list, the break ends all further defaults. Example: one VALARM and
                            // two defaults with the option off; the VALARM is planned and the
                            // first default hits the break. On the update path with stored
                            // reminders, the defaults are never added.
                            if (plannedAlarms.size() != 0 && !configuration.getAlwaysAddReminder()) {
                                break;
                            }
                            alarmValues = ((Reminder) alarmObject).toContentValues(eventId, calendar);
                        }

                        Pair<Long, ContentValues> reminderIdPair = alarmConverter.resolveMatch(plannedAlarms,
                                alarmValues);
                        pendingAlarms.add(reminderIdPair);

                        // The matched stored row is removed by identity so the CalDAV cleanup
                        // below does not delete it.
                        if (reminderIdPair.second != null) {
                            app.util.ViewUtils.removeByIdentity(reminderIdPair.second, existingAlarms);
                        }

                        // Non-skipped results join the planned list so later duplicates in this
                        // event match them.
                        if (reminderIdPair.first != ContentValuesComparator.NO_VALUE) {
                            plannedAlarms.add(reminderIdPair.second);
                        }
                    }
                    catch (Exception e) {
                        // Conversion failures are kept and reported one by one in applyAlarms.
                        log.error("Alarm conversion failed.", e);
                        failures.add(e);
                    }
                }

                // CalDAV
                if (configuration.getIsCaldav() && !existingAlarms.isEmpty()) {
                    operations = new ArrayList<ContentProviderOperation>();
                    reminderValues = new ArrayList<ContentValues>();

                    for (ContentValues value : existingAlarms) {
                        if (value.containsKey(Reminder.ID)) {
                            long reminderId = value.getAsLong(Reminder.ID);
                            operations.add(new QueryBuilder(Reminder.CONTENT_URI, reminderId).build2()
                                    .deleteOperation(providerHandler));
                            reminderValues.add(value);
                        }
                    }
                }
            }
            finally {
                // HAS_ALARM is written even after an early return or exception, and is 1 only if
                // some reminder is planned.
                values.put(EventColumns.HAS_ALARM, !plannedAlarms.isEmpty() ? 1 : 0);
            }
        }

        /**
         * Order: optional removal of all stored reminders, then inserts and updates, then
         * conversion failure reports, then the CalDAV batch delete.
         */
        private void applyAlarms(long eventId) {
            if (deleteExisting) {
                deleteReminders(eventId);
            }

            for (Pair<Long, ContentValues> alarmPair : pendingAlarms) {
                Long currentId = alarmPair.first;
                ContentValues alarmValues = alarmPair.second;

                // An id of 0 means the object was built for an insert, so the reminder values get
                // the new row's id only now.
                if (this.eventId == 0) {
                    alarmValues.put(Reminder.EVENT_ID, eventId);
                }

                if (currentId == ContentValuesComparator.currentValue) {
                    try {
                        currentId = alarmWriter.insertReminder(eventId, alarmValues);
                        listener.onAlarm(ProcessListener.OPERATION.INSERT,
                                currentId > 0 ? ProcessListener.STATE.SUCCESS : ProcessListener.STATE.QUITE_FAILED, eventId, null,
                                alarmValues, 1, null);
                    }
                    catch (Exception e) {
                        listener.onAlarm(ProcessListener.OPERATION.INSERT, ProcessListener.STATE.FAILED, eventId, null,
                                alarmValues, 1, e);
                    }
                }
                else if (currentId == ContentValuesComparator.NO_VALUE) {
                    listener.onAlarm(ProcessListener.OPERATION.UPDATE, ProcessListener.STATE.SKIPPED, eventId, null, alarmValues, 1,
                            null);
                }
                else {
                    try {
                        // The stored reminder is updated by the id that the matcher returned.
                        int changedRows = alarmWriter.updateReminder(alarmPair.first, alarmValues);

                        listener.onAlarm(ProcessListener.OPERATION.UPDATE,
                                changedRows > 0 ? ProcessListener.STATE.SUCCESS : ProcessListener.STATE.QUITE_FAILED, eventId, null,
                                alarmValues, 1, null);
                    }
                    catch (Exception e) {
                        listener.onAlarm(ProcessListener.OPERATION.UPDATE, ProcessListener.STATE.FAILED, eventId, null, alarmValues,
                                1, e);
                    }
                }
            }

            for (Exception exception : failures) {
                listener.onAlarm(ProcessListener.OPERATION.INSERT, ProcessListener.STATE.FAILED, eventId, null, null, 1, exception);
            }

            // The batch outcome is reported once per deleted reminder: all as success, or all as
            // failed with the same exception.
            if (operations != null && !operations.isEmpty()) {
                try {
                    providerHandler.applyBatch(AndroidCalendar.AUTHORITY, operations);

                    for (ContentValues value : reminderValues) {
                        listener.onAlarm(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS, eventId, null, value, 1,
                                null);
                    }
                }
                catch (Exception e) {
                    for (ContentValues value : reminderValues) {
                        listener.onAlarm(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.FAILED, eventId, null, value, 1,
                                e);
                    }
                }
            }
        }
    }

    /**
     * Follows the same plan-then-apply scheme as AlarmSync for ATTENDEE properties, writing
     * through the provider directly. Stored attendees that no new attendee matches are kept. When
     * attendees are disabled or absent, nothing is pending, but HAS_ATTENDEE_DATA still reflects
     * the stored rows.
     */
    private class AttendeeSync {

        private List<Pair<Long, ContentValues>> pendingAttendees = new ArrayList<Pair<Long, ContentValues>>();
        private List<ContentValues> plannedAttendees;
        private List<ContentValues> existingAttendees;
        /**
         * Set only when the attendee purge applies without a full or per-event purge;
         * applyAttendees then deletes all stored attendees first.
         */
        private boolean deleteExisting;
        private List<Exception> failures = new ArrayList<Exception>();
        private long eventId;

        AttendeeSync(VEvent event, ContentValues values) {
            this(event, values, 0);
        }

        AttendeeSync(VEvent event, ContentValues values, long currentEventId) {
            eventId = currentEventId;

            try {
                // Same three cases as AlarmSync, with the attendee purge option in place of the
                // reminder purge.
                if (currentEventId != 0 && (shouldUpdateExisting() || configuration.getPurgeAttendee())) {
                    if (!shouldUpdateExisting()) {
                        deleteExisting = true;
                    }

                    existingAttendees = new ArrayList<ContentValues>();
                }
                else if (currentEventId == 0) {
                    existingAttendees = new ArrayList<ContentValues>();
                }
                else {
                    QueryBuilder queryBuilder = new QueryBuilder(AttendeeColumns.CONTENT_URI);
                    queryBuilder.whereClause(AttendeeColumns.EVENT_ID, currentEventId);

                    Cursor cursor = queryBuilder.build2().query(providerHandler);

                    existingAttendees = new CursorTool(cursor).readAllRows();
                }

                plannedAttendees = new ArrayList<ContentValues>(existingAttendees);

                if (!configuration.getUseAttendees()) {
                    return;
                }

                ArrayList properties = event.getProperties("ATTENDEE");
                if (properties == null || properties.size() == 0) {
                    return;
                }

                // Replaces the initial list so that only attendees of this event are pending.
                pendingAttendees = new ArrayList<Pair<Long, ContentValues>>();

                for (int i = 0; i < properties.size(); i++) {
                    try {
                        Attendee attendee = (Attendee) properties.get(i);

                        // The converter gets eventId, which is 0 for a new event; applyAttendees
                        // fills in EVENT_ID later.
                        ContentValues attendeeValues = attendeeConverter.convert(attendee, event, eventId);

                        Pair<Long, ContentValues> attendeeIdPair = attendeeConverter.resolveMatch(plannedAttendees,
                                attendeeValues);

                        pendingAttendees.add(attendeeIdPair);

                        // Non-skipped results join the planned list so later duplicates match them
                        // and HAS_ATTENDEE_DATA counts them.
                        if (attendeeIdPair.first != ContentValuesComparator.NO_VALUE) {
                            plannedAttendees.add(attendeeIdPair.second);
                        }
                    }
                    catch (Exception e) {
                        log.error("Attendee conversion failed.", e);
                        failures.add(e);
                    }
                }
            }
            finally {
                // HAS_ATTENDEE_DATA is written even on early returns, and is 1 only if some
                // attendee is planned.
                values.put(EventColumns.HAS_ATTENDEE_DATA, !plannedAttendees.isEmpty() ? 1 : 0);
            }
        }


        /**
         * Order: optional removal of all stored attendees, then inserts and updates, then one
         * failed insert report per conversion failure.
         */
        public void applyAttendees(long eventId) {
            if (deleteExisting) {
                deleteAttendees(eventId);
            }

            for (Pair<Long, ContentValues> alarmPair : pendingAttendees) {
                Long currentId = alarmPair.first;

                ContentValues attendeeValues = alarmPair.second;

                // An id of 0 means the object was built for an insert, so the attendee values get
                // the new row's id only now.
                if (this.eventId == 0) {
                    attendeeValues.put(AttendeeColumns.EVENT_ID, eventId);
                }

                if (currentId == ContentValuesComparator.currentValue) {
                    try {
                        Uri insertedUri = providerHandler.insert(AttendeeColumns.CONTENT_URI, attendeeValues);
                        // The new row id is parsed from the returned URI; only a value above 0
                        // counts as success.
                        currentId = UriTools.lastSegmentId(insertedUri);

                        listener.onAttendee(ProcessListener.OPERATION.INSERT,
                                currentId > 0 ? ProcessListener.STATE.SUCCESS : ProcessListener.STATE.QUITE_FAILED, eventId, null,
                                attendeeValues, 1, null);
                    }
                    catch (Exception e) {
                        listener.onAttendee(ProcessListener.OPERATION.INSERT, ProcessListener.STATE.FAILED, eventId, null,
                                attendeeValues, 1, e);
                    }
                }
                else if (currentId == ContentValuesComparator.NO_VALUE) {
                    listener
                            .onAttendee(ProcessListener.OPERATION.UPDATE, ProcessListener.STATE.SKIPPED, eventId, null, attendeeValues, 1,
                                    null);
                }
                else {
                    try {
                        // The stored attendee is updated through its own row URI, with no extra
                        // selection.
                        Uri updateUri = UriTools.appendId(AttendeeColumns.CONTENT_URI, alarmPair.first);
                        int affectedRows = providerHandler.update(updateUri, attendeeValues, null, null);

                        listener.onAttendee(ProcessListener.OPERATION.UPDATE,
                                affectedRows > 0 ? ProcessListener.STATE.SUCCESS : ProcessListener.STATE.QUITE_FAILED, eventId, null,
                                attendeeValues, 1, null);
                    }
                    catch (Exception e) {
                        listener.onAttendee(ProcessListener.OPERATION.UPDATE, ProcessListener.STATE.FAILED, eventId, null,
                                attendeeValues, 1, e);
                    }
                }
            }


            // Each attendee that failed to convert is reported as one failed insert.
            for (Exception exception : failures) {
                listener.onAttendee(ProcessListener.OPERATION.INSERT, ProcessListener.STATE.FAILED, eventId, null, null, 1,
                        exception);
            }
        }


    }

}
