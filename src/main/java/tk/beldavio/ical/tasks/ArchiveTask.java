/*
 * Exports a calendar through an ArchiveProcessor, then removes from the export's status listener
 * the events that EventFilter selects by the archive time, subtracting their counts from its
 * Success. Arguments travel as a four-slot Serializable array built by createParams and read back
 * by the static getters. runTask stores the archive time in archiveId before the export starts,
 * because the processor's onCalendarReady callback reads it to call archiveEvents. onResult then
 * shows a dialog with the time range and a summary, wired to ArchiveConfirmListener,
 * SupportDialogListener and ShowEventListener, which read the listener field.
 */
package tk.beldavio.ical.tasks;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.exceptions.NoEventsToArchiveException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.prettyprint.SummaryBuilder;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.ProcessMessageListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor.general.EventFilter;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.icalimportexport.R;

/**
 * Task that exports a calendar and archives its events up to a chosen time.
 */
public class ArchiveTask extends
        BaseProgressTask<Serializable[], Serializable> implements
        ProcessTask<Serializable[], Serializable> {

    /**
     * The time in millis up to which events are archived.
     */
    long archiveId;
    /**
     * Created once in the constructor; runTask and setListener both delegate to it.
     */
    private ExportTask archiveProcessor;
    /**
     * Set by runTask when no listener is passed, or by setListener otherwise; onResult and the
     * dialog listeners dereference it, so it must be set by the time the result arrives.
     */
    CountingProcessListener listener;


    /**
     * @param fragment     The fragment that can launch activities and can host dialogs.
     * @param progressView The progress view that hints live updates to the user.
     */
    public ArchiveTask(Fragment fragment, LoadingPanelView progressView) {
        super(fragment, progressView);
        // The processor receives this task so that its calendar callback and its cancel check
        // route back here.
        archiveProcessor = new ArchiveProcessor(this, fragment, progressView);
    }

    public static AndroidCalendar getArchiveCalendar(Serializable[] args) {
        // Slot 1 of the createParams layout; any other layout fails with a ClassCastException.
        return ((AndroidCalendar) args[1]);
    }

    public static ExportConfiguration getArchiveConfiguration(Serializable[] args) {
        // Slot 3 of the createParams layout.
        return ((ExportConfiguration) args[3]);
    }

    public static CredentialInputAdapter getCredentials(Serializable[] args) {
        // Slot 2 of the createParams layout.
        return ((CredentialInputAdapter) args[2]);
    }

    @Override
    public final Class<?> getTaskClass() {
        return ArchiveTask.class;
    }

    /**
     * @param timeMillis the time in millis up to which events are archived.
     */
    public static Serializable[] createParams(
            long timeMillis,
            AndroidCalendar archiveCalendar,
            CredentialInputAdapter credentialAdapter,
            ExportConfiguration exportConfiguration) {
        // The long is autoboxed to a Long at index 0, and the order must match the getters: 0
        // time, 1 calendar, 2 credentials, 3 configuration.
        return new Serializable[]{timeMillis, archiveCalendar, credentialAdapter, exportConfiguration};
    }

    /**
     * Retrieves the MilliSeconds in the given argument.
     *
     * @param args the args that are passed into the background task.
     * @return the millis that the user has chosen.
     */
    public static long getArchiveId(Serializable args) {
        // Takes a Serializable because a Serializable[] is itself Serializable, so callers cast
        // the array; the Long in slot 0 is unboxed here.
        return ((Long) ((Serializable[]) args)[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResult(Serializable copiedCalendar, Serializable[] params) {
        getProgressView().hide();
        NavigationActivity activity = (NavigationActivity) getActivity();
        // By now archiveEvents has already subtracted the archived events from this Success, so
        // the summary counts only the events that are kept.
        Success success = this.listener.getSuccess();

        // The same confirm listener is used directly and also wrapped in SupportDialogListener, so
        // the support action runs it as well.
        ArchiveConfirmListener archiveConfirmListener = new ArchiveConfirmListener(this, activity, params);
        SupportDialogListener supportDialogListener = new SupportDialogListener(this, getActivity(), "Support", archiveConfirmListener);
        ShowEventListener showEventListener = new ShowEventListener(this, activity);

        // The message is the archive time from params, formatted with Constants.dateFormat as an
        // ical4j Date, followed by the HTML summary of the remaining counts.
        DialogFactory.showExportSuccessDialog(HtmlText.fromHtml(getContext().getString(
                R.string.dialog_archive_time_range,
                Constants.dateFormat.format(new Date(getArchiveId((Serializable) params)))) + SummaryBuilder.buildSummary(success, activity)
        ), activity, supportDialogListener, archiveConfirmListener, showEventListener);

    }

    /**
     * Removes the status of the events selected by the given time from the listener and
     * subtracts them from its success counts.
     *
     * @param calendar the calendar to filter the events from
     * @param listener the listener holding the status of the exported events
     * @param millis   the time in millis used to select the events
     */
    void archiveEvents(Calendar calendar, CountingProcessListener listener, long millis) {
        try {
            // Builds the filter from the archive time and EventFilter.UNSET_TIME and applies it to
            // the exported calendar to get the events to archive.
            List<VEvent> eventsToRemove = new EventFilter(millis, EventFilter.UNSET_TIME).filterEvents(getContext(), calendar, listener, false, false);
            Success success = listener.getSuccess();

            // Archiving every event is refused.
            if (success.overallCount == eventsToRemove.size()) {
                // Example: overallCount 5 with 5 events selected throws here; so does 0 with 0,
                // when nothing was exported.
                throw new NoEventsToArchiveException();
            }

            // Example: overallCount 10 with 3 selected events becomes 7, and
            // overallEventsProcessed drops by 6.
            success.overallCount -= eventsToRemove.size();
            success.overallEventsProcessed -= eventsToRemove.size() * 2;

            for (VEvent eventToRemove : eventsToRemove) {
                // Matching is by identity (==) against each status's content object, so only the
                // very VEvent instance the filter returned matches, not an equal copy.
                for (int i = 0; i < listener.getEvents().size(); i++) {
                    StatusObject eventObject = listener.getEvents().get(i);

                    if (eventObject.getContent() != null && eventObject.getContent().getObject() == eventToRemove) {
                        // Recording the negated count reverses this event's earlier progress under
                        // its own operation and state.
                        success.recordProgress(
                                ProcessListener.TYPE.EVENT,
                                eventObject.getOperation(),
                                eventObject.getState(),
                                -eventObject.getCount()
                        );

                        List<StatusObject> alarms = eventObject.getAlarms();
                        // Alarms are reversed as REMINDER and attendees as ATTENDEE; a null list
                        // is skipped.
                        if (alarms != null) {
                            for (StatusObject statusObject : alarms) {
                                success.recordProgress(
                                        ProcessListener.TYPE.REMINDER,
                                        statusObject.getOperation(),
                                        statusObject.getState(),
                                        -statusObject.getCount()
                                );
                            }
                        }

                        List<StatusObject> attendees = eventObject.getAttendees();
                        if (attendees != null) {
                            for (StatusObject statusObject : attendees) {
                                success.recordProgress(
                                        ProcessListener.TYPE.ATTENDEE,
                                        statusObject.getOperation(),
                                        statusObject.getState(),
                                        -statusObject.getCount()
                                );
                            }
                        }

                        // Dropping the status keeps the archived event out of the event list that
                        // ShowEventListener later shows.
                        listener.getEvents().remove(i);
                    }
                }

            }

        } catch (Throwable t) {
            // Written as a throw so the compiler sees the path end; every throwable,
            // NoEventsToArchiveException included, leaves unwrapped.
            throw rethrow(t);
        }
    }

    /**
     * Runs the archiving without a deferred listener.
     */
    @Override
    protected Serializable doInBackground(Serializable[] args) {
        // With a null listener, runTask creates its own CountingProcessListener.
        return runTask(getContext(), null, args);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <E extends CountingProcessListener & ProcessMessageListener> Serializable runTask(Context context, E listener, Serializable[] params) {
        // Stored before the export starts so that ArchiveProcessor.onCalendarReady can pass it to
        // archiveEvents.
        archiveId = getArchiveId((Serializable) params);
        final AndroidCalendar source = getArchiveCalendar(params);
        final CredentialInputAdapter credentials = getCredentials(params);

        // When a listener is given, this.listener is not set here; it comes from setListener.
        if (listener == null) {
            this.listener = new CountingProcessListener();
        } else {
            ((ProcessMessageListener) listener).report(
                    context.getString(R.string.deferred_archive_title,
                    source.getDisplayName()),
                    R.string.deferred_export_progress
            );

        }
        final Serializable[] exportArgs = ExportTask.buildArgs(credentials, source, getArchiveConfiguration(params));

        // The listener is passed on as given, null included; the return value is ignored and this
        // method yields null, so results live in the listeners.
        archiveProcessor.runTask(context, listener, exportArgs);
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setListener(CountingProcessListener listener) {
        this.listener = listener;
        // Keeps the task and its processor on the same listener, which is what archiveEvents then
        // adjusts.
        archiveProcessor.setListener(listener);
    }

    protected void onArchive
            (
                    NavigationActivity activity,
                    AndroidCalendar selectedCalendar,
                    CountingProcessListener statusListener,
                    final CredentialInputAdapter credentials
            ) {

    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException rethrow(Throwable thrown) throws X {
        // The cast is erased at runtime, so the original throwable is thrown as it is, while X is
        // inferred as an unchecked type at each call.
        throw (X) thrown;
    }

}
