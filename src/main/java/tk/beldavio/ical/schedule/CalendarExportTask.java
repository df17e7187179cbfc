/*
 * Runs a calendar export for a schedule shown in a ScheduleDetailFragment and broadcasts its
 * progress under that schedule's id. runTask takes the last Schedule from the task arguments and
 * rejects one without an input adapter. It then opens a Broadcaster, sends a start signal and
 * wraps the caller's listener so progress also goes out as broadcasts. Next it runs the inherited
 * export and passes the outcome, success or exception, to
 * ScheduleDetailFragment.handleProcessResult. The broadcaster is closed whether or not the export
 * succeeds, and onFinish stops the owner's pull-to-refresh indicator.
 */
package tk.beldavio.ical.schedule;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.io.Serializable;

import lombok.SneakyThrows;
import net.fortuna.ical4j.model.Calendar;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.exceptions.InvalidAdapterException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.processor.BroadcastingProcessListenerWrapper;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessMessageListener;
import tk.beldavio.ical.tasks.ExportTask;

class CalendarExportTask extends ExportTask {

    final ScheduleDetailFragment owner;

    CalendarExportTask(final ScheduleDetailFragment owner, final Fragment activity, final LoadingPanelView loadingPanel) {
        super(activity, loadingPanel);
        this.owner = owner;
    }

    @Override
    protected void onExportAdapter(final NavigationActivity activity, final CredentialInputAdapter adapter) {
        // Credential handling for the export adapter goes to the fragment's shared testCredentials
        // helper, so the behaviour matches the other schedule tasks.
        ScheduleDetailFragment.testCredentials(owner, activity, adapter);
    }

    @Override
    protected void onFinish() {
        owner.refreshLayout.setRefreshing(false);
    }

    /**
     * SneakyThrows lets the caught Exception be rethrown below even though runTask declares no
     * checked exceptions.
     */
    @SneakyThrows
    @Override
    public <E extends CountingProcessListener & ProcessMessageListener> Calendar runTask(final Context context, final E listener, final Serializable[] objs) {
        Calendar result = null;

        Broadcaster broadcaster = null;

        Exception ex = null;
        try {
            final Schedule schedule = ScheduleDetailFragment.getLastSchedule(objs);
            // This check comes before the broadcaster exists, so a schedule without an adapter
            // fails with no start broadcast and broadcaster still null in the finally block.
            if (schedule.getAdapter() == null) {
                throw new InvalidAdapterException();
            }

            broadcaster = Broadcaster.forSchedule(context, schedule.getId());
            broadcaster.sendStarted();

            final BroadcastingProcessListenerWrapper<E> listenerWrapper = new BroadcastingProcessListenerWrapper<E>(broadcaster, listener);
            // The wrapper is registered as the task's listener and also passed into super.runTask,
            // so both paths report through the broadcaster.
            setListener(listenerWrapper);
            try {
                // The exception is held instead of thrown so that handleProcessResult runs after
                // both success and failure.
                result = super.runTask(context, listenerWrapper, objs);
            } catch (Exception e) {
                ex = e;
            }
            ScheduleDetailFragment.handleProcessResult(owner, context, schedule, listenerWrapper, ex, broadcaster);

            // The failure is rethrown only after it has been reported, and the finally block still
            // closes the broadcaster.
            if (ex != null) {
                throw ex;
            }
        } finally {
            IoUtils.closeQuietly(broadcaster);
        }
        return result;
    }

}
