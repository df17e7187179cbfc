/*
 * Deletes events from an Android calendar in one of two ways: all events of a calendar as a
 * background task, or a given list of event ids through the static purgeEvents. Both paths pick an
 * account-wrapped provider when the calendar uses one and hold a "PURGE" inter-process lock for
 * the calendar while working. Both notify that calendars changed and write start, finish and
 * failure records through ProcessLogger. The task path reports through the shared listener and
 * ends with a dialog showing the count of successfully deleted events.
 */
package tk.beldavio.ical.tasks;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.exceptions.CalendarNotFoundException;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.ProcessLogger;
import tk.beldavio.ical.processor.ProcessMessageListener;
import tk.beldavio.ical.processor._import.tag.ImportHandler;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.interprocessexclusion.LockAcquirer;
import tk.beldavio.ical.tools.interprocessexclusion.LockHolder;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.provider.AccountProvider;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.icalimportexport.R;

public class PurgeTask extends ProcessTask2<Serializable, Void> {
    public PurgeTask(final Fragment fragment, final LoadingPanelView panelView) {
        super(fragment, panelView);
    }

    /**
     * Casts the task parameter. A value that is not an AndroidCalendar throws ClassCastException,
     * while null passes through and is rejected in runTask.
     */
    public static AndroidCalendar toCalendar(final Serializable parameter) {
        return (AndroidCalendar) parameter;
    }

    public static Serializable toSerializable(final AndroidCalendar calendar) {
        return calendar;
    }

    @Override
    public <E extends CountingProcessListener & ProcessMessageListener> Void runTask(final Context context,
            final E listener, final Serializable parameter) throws CalendarNotFoundException {

        final AndroidCalendar calendar = toCalendar(parameter);

        if (calendar == null) {
            throw new CalendarNotFoundException();
        }

        LockHolder lockUp = null;
        try {

            ProcessLogger.logStart(ProcessLogger.PROCESSTYPE.PURGE, null, calendar);

            final BaseProvider contentProvider;

            // For account-provider calendars, the resolver-backed provider is wrapped in
            // AccountProvider together with the calendar. Other calendars use the plain resolver
            // provider.
            if (calendar.usesAccountProvider()) {
                contentProvider = new AccountProvider(BaseProvider.forResolver(context
                        .getContentResolver()), calendar);
            } else {
                contentProvider = BaseProvider.forResolver(context.getContentResolver());
            }

            // With no listener passed, as on the doInBackground path, the task counts progress
            // itself. A passed listener receives only the deferred title, and all later reporting
            // goes to this.listener.
            if (listener == null) {
                this.listener = new CountingProcessListener(this);
            } else {
                listener.report(context.getString(R.string.deferred_purge_title,
                        calendar.getDisplayName()), R.string.deferred_purge_progress);
            }

            // The lock is taken after this.listener is ready because acquire receives it. lockUp
            // stays null if acquire throws, which is why the finally block checks it before
            // releasing.
            lockUp = LockAcquirer.acquire("PURGE", context, calendar, this.listener);

            this.listener.onStarted();
            // toCalendar(parameter) returns the same object already held in calendar.
            InsertProcessor.deleteCalendarEvents(toCalendar(parameter), contentProvider, this.listener, ImportHandler.create(null, calendar, contentProvider, context));

            CalendarManager.notifyCalendarChanged(context);

            // The finish record is written only when deletion returns normally; an exception skips
            // it.
            ProcessLogger.logFinish(ProcessLogger.PROCESSTYPE.PURGE, null, calendar.getId(), this.listener.getSuccess());
            return null;
        } finally {
            if (lockUp != null) {
                lockUp.release();
            }
        }

    }

    @Override
    public final Class<?> getTaskClass() {
        return PurgeTask.class;
    }

    @Override
    protected void onErrorWithParam(final Exception exception, final Serializable parameter) {
        // A null parameter leaves no calendar id to log, so only the base error handling runs. The
        // listener's Success is included only when a listener exists.
        if (parameter != null) {
            ProcessLogger.logFailure(ProcessLogger.PROCESSTYPE.PURGE,
                    null,
                    exception,
                    this.listener != null ? this.listener.getSuccess() : null,
                    toCalendar(parameter).getId());
        }

        super.onError(exception);
    }

    @Override
    protected boolean isLoggingEnabled() {
        // Turns on the verbose flag that ProcessTask2 passes to the summary builder.
        return true;
    }

    @Override
    protected void onError(final Exception exception) {
        // Intentionally empty: onErrorWithParam logs the failure and calls the base handler.
    }

    @Override
    protected Void doInBackground(final Serializable parameter) throws CalendarNotFoundException {

        return runTask(getContext(), null, parameter);
    }

    @Override
    protected void onResult(final Void result, final Serializable parameter) {
        // The dialog shows the number of events recorded as DELETE with SUCCESS. For example, 12
        // deleted events put 12 into the purge result string.
        super.onResult(result, parameter);

        DialogFactory.showInfoDialog(getContext().getString(R.string.activity_purge_result,
                this.listener
                        .getSuccess()
                        .getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS)),
                getContext());
    }

    public static Success purgeEvents (Context context,
                                       AndroidCalendar calendar,
                                       List<Long> eventIds,
                                       CountingProcessListener listener) {
        Success result = new Success();
        // Returns an empty Success without taking the lock or logging when there is nothing to
        // delete.
        if (eventIds == null || eventIds.size() == 0)
            return result;

        LockHolder lockUp = null;
        try {

            ProcessLogger.logStart(ProcessLogger.PROCESSTYPE.PURGE, null, calendar);

            lockUp = LockAcquirer.acquire("PURGE", context, calendar, listener);

            final BaseProvider contentProvider;
            if (calendar.usesAccountProvider()) {
                contentProvider = new AccountProvider(BaseProvider.forResolver(context.getContentResolver()), calendar);
            } else {
                contentProvider = BaseProvider.forResolver(context.getContentResolver());
            }

            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // Builds one delete operation per event id, each addressed through QueryBuilder on the
            // events URI. Duplicate ids produce duplicate operations.
            for (Long eventId : eventIds) {
                QueryBuilder qb = new QueryBuilder(EventColumns.CONTENT_URI, eventId);
                ContentProviderOperation op = qb.build2().buildDelete();
                ops.add(op);
            }
            // counts is read as successes at index 0, the overall total at 1 and failures at 2.
            // For example, three ids with one failure could give 2, 3 and 1, recorded as 2
            // successful and 1 failed delete out of 3.
            int counts[] = contentProvider.countResults(AndroidCalendar.AUTHORITY, ops);
            CalendarManager.notifyCalendarChanged(context);

            result.overallCount = counts[1];
            result.recordProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS, counts[0]);
            result.recordProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.DELETE, ProcessListener.STATE.FAILED, counts[2]);

            ProcessLogger.logFinish(ProcessLogger.PROCESSTYPE.PURGE, null, calendar.getId(), result);
            return result;

        } catch (Exception e) {
            ProcessLogger.logFailure(ProcessLogger.PROCESSTYPE.PURGE, null, e, result, calendar.getId());
            throw e;
        } finally {
            if (lockUp != null) {
                lockUp.release();
            }
        }
    }
}
