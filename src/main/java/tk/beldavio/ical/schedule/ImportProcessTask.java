/*
 * Runs a calendar import for the last schedule in the task arguments and broadcasts its progress
 * under that schedule's id. It opens a Broadcaster and registers a broadcasting wrapper around the
 * caller's listener. It then sends the start signal and runs the inherited import. The result or
 * exception goes to ScheduleDetailFragment.handleProcessResult before any rethrow, the broadcaster
 * is closed in all cases, and onFinish stops the owner's refresh indicator.
 */
package tk.beldavio.ical.schedule;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.io.Serializable;

import lombok.SneakyThrows;
import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.processor.BroadcastingProcessListenerWrapper;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessMessageListener;
import tk.beldavio.ical.tasks.ImportCalendarTask;

class ImportProcessTask extends ImportCalendarTask {

    final ScheduleDetailFragment owner;

    ImportProcessTask(final ScheduleDetailFragment owner, final Fragment activity, final LoadingPanelView loadingPanel) {
        super(activity, loadingPanel);
        this.owner = owner;
    }

    @Override
    protected void onFinish() {
        owner.refreshLayout.setRefreshing(false);
    }

    @SneakyThrows
    @Override
    public <E extends CountingProcessListener & ProcessMessageListener> Serializable runTask(final Context context, final E listener, final Serializable[] objs) {
        Serializable result = null;

        Broadcaster broadcaster = null;

        Exception ex = null;
        try {
            // Unlike the export task, no adapter check happens before the broadcaster is opened.
            final Schedule schedule = ScheduleDetailFragment.getLastSchedule(objs);

            broadcaster = Broadcaster.forSchedule(context, schedule.getId());

            final BroadcastingProcessListenerWrapper<E> listenerWrapper = new BroadcastingProcessListenerWrapper<E>(broadcaster, listener);
            setListener(listenerWrapper);

            // Here the wrapper is registered before the start broadcast is sent.
            broadcaster.sendStarted();

            try {
                // The exception is caught so that handleProcessResult also sees failures;
                // SneakyThrows allows the rethrow below without declaring it.
                result = super.runTask(context, listenerWrapper, objs);
            } catch (Exception e) {
                ex = e;
            }

            ScheduleDetailFragment.handleProcessResult(owner, context, schedule, listenerWrapper, ex, broadcaster);

            if (ex != null) {
                throw ex;
            }
        } finally {
            IoUtils.closeQuietly(broadcaster);
        }
        return result;
    }
}
