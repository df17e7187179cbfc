/*
 * Deletes a known list of calendar events in one batch, then shows a result dialog. The arguments
 * are a two-element array built by createArguments: the target calendar, and the status objects
 * the listener recorded earlier. runTask picks a provider, takes the inter-process "DELETE" lock
 * and queues one delete operation plus tag operations per event. It applies them all with a single
 * applyBatch, then notifies listeners of the change and logs; the lock is released in finally even
 * when a step throws. onSuccess reads the listener's Success for the summary and attaches
 * EventDisplayClickListener so the affected events can be viewed.
 */
package tk.beldavio.ical.tasks;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.model.models.prettyprint.SummaryBuilder;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.ProcessLogger;
import tk.beldavio.ical.processor.ProcessMessageListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._import.tag.ImportHandler;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.SupportEmailDialogListener;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.interprocessexclusion.LockAcquirer;
import tk.beldavio.ical.tools.interprocessexclusion.LockHolder;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;
import tk.beldavio.ical.tools.provider.AccountProvider;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.icalimportexport.R;

public class CalendarEventsDeleteTask extends ProcessTask2<Serializable[], Void> implements ProcessTask<Serializable[], Void> {

    public CalendarEventsDeleteTask(Fragment fragment, LoadingPanelView progressView) {
        super(fragment, progressView);
    }

    /**
     * Index 0 of the argument array is the calendar, following the order used by createArguments.
     */
    private AndroidCalendar getCalendar(Serializable[] args) {
        return (AndroidCalendar) args[0];
    }

    /**
     * Index 1 holds the status-object list; because the cast is to the raw ArrayList, a wrong
     * element type only fails later, when an element is read as StatusObject.
     */
    private List<StatusObject<VEvent>> getStatusObjects(Serializable[] args) {
        return (ArrayList) args[1];
    }

    @Override
    public Class<?> getTaskClass() {
        return CalendarEventsDeleteTask.class;
    }

    /**
     * The cast requires listener.getEvents() to return an ArrayList, which also makes the list
     * Serializable for the argument array.
     */
    public static Serializable[] createArguments(AndroidCalendar calendar, CountingProcessListener listener) {
        return new Serializable[]{calendar, (ArrayList) listener.getEvents()};
    }

    /**
     * No outside listener is passed, so runTask creates its own CountingProcessListener in the
     * inherited field.
     */
    @Override
    protected Void doInBackground(Serializable[] arguments) {
        return runTask(getContext(), null, arguments);
    }

    @Override
    public <T extends CountingProcessListener & ProcessMessageListener> Void runTask(Context context, T listener,
                                                                                     Serializable[] arguments) {
        AndroidCalendar calendar = getCalendar(arguments);
        List<StatusObject<VEvent>> statusObjects = getStatusObjects(arguments);
        // The provider is wrapped in AccountProvider only for calendars that report
        // usesAccountProvider; otherwise the plain resolver-backed provider is used.
        BaseProvider provider = calendar.usesAccountProvider() ?
                new AccountProvider(BaseProvider.forResolver(context.getContentResolver()), calendar) : BaseProvider.forResolver(context.getContentResolver());

        // The handler is created with a null configuration and is used only to append each event's
        // tag operations to the same batch list.
        ImportHandler handler = ImportHandler.create(null, calendar, provider, context);

        LockHolder lock = null;
        try {
            ProcessLogger.logStart(ProcessLogger.PROCESSTYPE.ARCHIVE_DELETE, null, calendar);
            // From here on the method works only on the field this.listener, so when a caller
            // passes its own listener, the field must already be set, as setListener in
            // ProcessTask allows.
            if (listener == null) {
                this.listener = new CountingProcessListener(this);
            } else {
                listener.report(context.getString(R.string.deferred_delete_title, calendar.getDisplayName()),
                        R.string.deferred_delete_progress);
            }
            // If acquire throws, lock stays null and the finally block skips release.
            lock = LockAcquirer.acquire("DELETE", context, calendar, this.listener);

            this.listener.onStarted();
            // The total is registered before the loop, so progress is counted against the full
            // number of status objects.
            this.listener.addCount(statusObjects.size());
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // Operations are only collected here; nothing is written to the provider until
            // applyBatch runs.
            for (StatusObject<VEvent> statusObject : statusObjects) {
                QueryBuilder q = new QueryBuilder();
                q.setUri(EventColumns.CONTENT_URI);
                q.where(EventColumns.ID, statusObject.getEventId());
                operations.add(q.build2().deleteOperation(provider));
                // The state, count and exception passed on come from the stored status object,
                // because the delete itself has not run yet.
                this.listener.onEvent(ProcessListener.OPERATION.DELETE, statusObject.getState(),
                        statusObject.getEventId(), (VEvent) statusObject.getContent().getObject(),
                        statusObject.getContent().getContentValues(), statusObject.getCount(), statusObject.getException());

                // Tag operations go in right after their event's delete, so the batch holds each
                // event's delete followed by its tag operations.
                handler.addTagOperations(statusObject.getEventId(), operations);
            }

            // All queued operations go out in one call; for example, 3 status objects yield 3
            // deletes plus however many tag operations the handler added.
            provider.applyBatch(AndroidCalendar.AUTHORITY, operations);

            CalendarManager.notifyCalendarChanged(context);
            // This is reached only when no earlier step threw, so a finish entry is logged only
            // for a batch that was applied.
            ProcessLogger.logFinish(ProcessLogger.PROCESSTYPE.ARCHIVE_DELETE, null, calendar.getId(), this.listener.getSuccess());
        } finally {
            if (lock != null) {
                lock.release();
            }
        }

        return null;

    }

    @Override
    protected void onErrorWithParam(Exception e, Serializable[] arguments) {
        // The listener field can still be null if the failure happened before it was assigned; a
        // null Success is logged in that case.
        ProcessLogger.logFailure(ProcessLogger.PROCESSTYPE.ARCHIVE_DELETE, null, e, (listener == null) ? null : listener.getSuccess(), getCalendar(arguments).getId());
        super.onError(e);
    }


    @Override
    protected void onSuccess(Void aVoid) {
        super.onSuccess(aVoid);

        final Context context = getContext();
        // The summary and the dialog's event button both draw on the same listener, which holds
        // the events reported during runTask.
        Success success = listener.getSuccess();

        SupportEmailDialogListener supportEmailDialogListener = new SupportEmailDialogListener
                (getActivity(), "Support");

        EventDisplayClickListener onClickListener = new EventDisplayClickListener(this, context);


        // The null fills the dialog's second button slot, and onClickListener opens the recorded
        // events.
        DialogFactory.showDeleteSuccessDialog(
                SummaryBuilder.buildSpannedSummary(success, context, true), context, supportEmailDialogListener, null, onClickListener);
    }
}
