/*
 * Deletes from an Android calendar the events that an iCalendar source contains, then shows a
 * summary. The arguments are an adapter, a calendar and an import configuration at indexes 0 to 2.
 * runTask loads the source events, either streaming or from a cached parse, and converts each one
 * to ContentValues. It then looks up the matching stored event ids and deletes them and their tags
 * one by one, reporting each outcome to the listener. A cancel check after every event can abort
 * with ProcessingCancelledException. The "DELETE" lock covers the whole loop and is released in
 * finally. Both a successful run and a failure with recorded events end in showError.
 */
package tk.beldavio.ical.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.io.Serializable;

import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.exceptions.CalendarNotFoundException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.converter.VEventConverter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.prettyprint.SummaryBuilder;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ParseProgressListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.ProcessLogger;
import tk.beldavio.ical.processor.ProcessMessageListener;
import tk.beldavio.ical.processor._import.EventImporter;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.processor._import.StreamingImportContext;
import tk.beldavio.ical.processor._import.tag.ImportHandler;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.SupportEmailDialogListener;
import tk.beldavio.ical.tools.interprocessexclusion.LockAcquirer;
import tk.beldavio.ical.tools.interprocessexclusion.LockHolder;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;
import tk.beldavio.ical.tools.provider.AccountProvider;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.ical.tools.timezone.TimeZoneResolver;
import tk.beldavio.icalimportexport.R;

public class DeleteAndReimportTask extends ProcessTask2<Serializable[], Void> {

    public DeleteAndReimportTask(Fragment fragment, LoadingPanelView progressView) {
        super(fragment, progressView);
    }

    /**
     * The three static accessors read fixed indexes that must match the order in createArguments.
     */
    public static CredentialInputAdapter getAdapter(Serializable[] args) {
        return (CredentialInputAdapter) args[0];
    }

    public static AndroidCalendar getCalendar(Serializable[] args) {
        return (AndroidCalendar) args[1];
    }

    public static ImportConfiguration getConfiguration(Serializable[] args) {
        return (ImportConfiguration) args[2];
    }


    /**
     * Builds the dialog text from the listener's Success. When e is non-null, the error message is
     * appended after two line breaks and only that appended range is colored red. Its start is
     * taken before appending: with a 40-character summary and 25 appended characters, the span
     * covers 40 to 65.
     */
    private void showError(Exception e) {
        final NavigationActivity activity = (NavigationActivity) getActivity();
        SupportEmailDialogListener cancelListener = new SupportEmailDialogListener(activity, "Support");
        Success success = listener.getSuccess();
        ViewEventsClickListener resultListener = new ViewEventsClickListener(this, activity);

        SpannableStringBuilder msg = new SpannableStringBuilder(SummaryBuilder.buildSpannedSummary(success, activity, true));
        if (e != null) {
            int start = msg.length();
            msg.append(HtmlText.fromHtml("<br><br>" + activity.getString(R.string.list_item_recent_schedule_error, ExceptionToString.getErrorMessage(e, activity))));
            msg.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.error_red)), start, msg.length(), 0);
        }


        // The null fills the second button slot; resultListener opens the list of processed
        // events.
        DialogFactory.showDeleteSuccessDialog(msg, activity, cancelListener, null, resultListener);
    }


    /**
     * The order adapter, calendar, configuration fixes indexes 0, 1 and 2 for the accessors.
     */
    public static Serializable[] createArguments(CredentialInputAdapter adapter, AndroidCalendar calendar, ImportConfiguration configuration) {
        Serializable[] serializables = new Serializable[]{adapter, calendar, configuration};
        return serializables;
    }


    @Override
    protected Void doInBackground(Serializable[] arguments) throws CalendarNotFoundException, ProcessingCancelledException {
        return runTask(getContext(), null, arguments);
    }

    @Override
    public <T extends CountingProcessListener & ProcessMessageListener> Void runTask(Context context, T
            processListener, Serializable[] arguments) throws CalendarNotFoundException, ProcessingCancelledException {
        final AndroidCalendar calendar = getCalendar(arguments);
        final ImportConfiguration configuration = getConfiguration(arguments);
        final CredentialInputAdapter adapter = getAdapter(arguments);

        // A missing calendar fails before any logging or locking; onErrorWithParam checks for the
        // same null.
        if (calendar == null) {
            throw new CalendarNotFoundException();
        }

        LockHolder lock = null;
        try {
            ProcessLogger.logStart(ProcessLogger.PROCESSTYPE.DELETE, adapter, calendar);

            // Without a passed listener, a new CountingProcessListener becomes the field; with
            // one, only the deferred title is reported and the field is used as already set.
            if (processListener == null) {
                this.listener = new CountingProcessListener(this);
            } else {
                processListener.report(context.getString(R.string.deferred_delete_title, calendar.getDisplayName()),
                        R.string.deferred_delete_progress);
            }

            // If acquire throws, lock stays null and the finally block skips release.
            lock = LockAcquirer.acquire("DELETE", context, calendar, listener);

            listener.onStarted();

            // Reports the time-zone initialization step through onFinished before the events are
            // loaded.
            listener.onFinished(context.getString(R.string.task_initialize_timezone), true, false);

            EventImporter importer;
            // The configuration chooses between streaming and a cached parse. The
            // ParseProgressListener receives processListener, which is null when the task runs
            // through doInBackground.
            if (configuration.getUseStreamProcessing()) {
                importer = new StreamingImportContext(context, adapter, this.listener, configuration);
            } else {
                importer = new EventImporter(CalendarLoadTask.loadCachedCalendar(context, adapter, configuration,
                        new ParseProgressListener(processListener, context, true)));
            }

            // Events must be loaded before eventCount and getEvents are used below.
            importer.loadEvents();

            // The converter resolves time zones through a registry newly created from ical4j's
            // TimeZoneRegistryFactory.
            VEventConverter vEventConverter = new VEventConverter(configuration, calendar, new
                    TimeZoneResolver(TimeZoneRegistryFactory.getInstance().createRegistry(), context), null);

            BaseProvider provider = BaseProvider.forResolver(context.getContentResolver());
            // The provider is wrapped only when the calendar needs an account provider and is not
            // already wrapped.
            if (calendar.usesAccountProvider() && !(provider instanceof AccountProvider)) {
                provider = new AccountProvider(provider, calendar);
            }

            // The total is the importer's full event count, registered before any event is
            // processed.
            listener.addCount(importer.eventCount());

            ImportHandler handler = ImportHandler.create(configuration, calendar, provider, context);


            for (VEvent event : importer.getEvents()) {
                // Events rejected by the UID filter produce no onEvent call, but still pass
                // through the cancel check below.
                if (configuration.matchesUidFilter(event)) {
                    try {
                        ContentValues contentValues = vEventConverter.convert(event);
                        long calendarId = calendar.getId();
                        String eventUid = EventTools.getEventUid(event);

                        // count sums what deleteEventById returns for every matching stored id,
                        // and each id's tags are removed right after it.
                        int count = 0;
                        for (Long eventId : EventTools.findEventIds(provider, contentValues, calendarId,
                                eventUid, true)) {
                            count += EventTools.deleteEventById(eventId, provider);
                            handler.deleteTags(eventId);
                        }

                        // Any deletion reports SUCCESS with the summed count; no match reports
                        // SKIPPED with count 1. Two matched rows returning 1 each give SUCCESS
                        // with 2. The event id passed is 0.
                        listener.onEvent(ProcessListener.OPERATION.DELETE, (count > 0) ? ProcessListener.STATE
                                .SUCCESS : ProcessListener.STATE.SKIPPED, 0, event, contentValues, (count > 0) ? count : 1,
                                null);
                    } catch (Exception e) {
                        // A failure in one event is reported as FAILED with count 1 and null
                        // values, and the loop goes on with the next event.
                        listener.onEvent(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.FAILED, 0, event,
                                null, 1, e);
                    }
                }


                // The check runs after every event; the exception leaves through finally, so the
                // lock is still released.
                if (listener.shouldCancel()) {
                    throw new ProcessingCancelledException();
                }
            }

            // Notification and the finish log happen only after the loop has completed without
            // cancellation.
            CalendarManager.notifyCalendarChanged(context);
            ProcessLogger.logFinish(ProcessLogger.PROCESSTYPE.DELETE, adapter, calendar.getId(), this.listener.getSuccess());
            return null;
        } finally {
            if (lock != null) {
                lock.release();
            }
        }

    }

    @Override
    public final Class<?> getTaskClass() {
        return DeleteAndReimportTask.class;
    }

    @Override
    protected void onErrorWithParam(Exception e, Serializable[] arguments) {
        // Without a calendar there is no id to log, so only the base error handling runs.
        if (getCalendar(arguments) == null) {
            super.onError(e);
            return;
        }
        // The Success is logged as null when the listener field was never assigned.
        ProcessLogger.logFailure(ProcessLogger.PROCESSTYPE.DELETE, getAdapter(arguments), e, (listener == null) ? null : listener
                .getSuccess(), getCalendar(arguments).getId());
        // When at least one event was recorded, the progress view is hidden and the summary is
        // shown with the error; otherwise the base error handling runs.
        if (listener != null && listener.getEvents() != null && !listener.getEvents().isEmpty()) {
            getProgressView().hide();
            showError(e);
        } else {
            super.onError(e);
        }
    }


    /**
     * Left empty; the super.onError calls in onErrorWithParam go straight to the superclass and
     * bypass this override.
     */
    @Override
    protected void onError(Exception e) {
        //Nothing to do
    }

    @Override
    protected void onResult(Void aVoid, Serializable[] serializables) {
        super.onResult(aVoid, serializables);

        // After success the same summary dialog is shown, without error text.
        showError(null);
    }

    @Override
    protected boolean isLoggingEnabled() {
        return true;
    }

}
