/*
 * Runs a calendar transfer for the last schedule in the task arguments and broadcasts its progress
 * under that schedule's id. First it loads all device calendars and attaches them to the schedule.
 * Then it opens a Broadcaster, sends the start signal and registers a broadcasting wrapper around
 * the caller's listener. The inherited transfer runs next, and its result or exception goes to
 * ScheduleDetailFragment.handleProcessResult before any rethrow. The broadcaster is closed in all
 * cases, and onFinish stops the owner's refresh indicator.
 */
package tk.beldavio.ical.schedule;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.BroadcastingProcessListenerWrapper;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessMessageListener;
import tk.beldavio.ical.tasks.TransferTask;
import tk.beldavio.ical.tools.CalendarTools;

class TransferProcessTask extends TransferTask {

    final ScheduleDetailFragment owner;

    TransferProcessTask(final ScheduleDetailFragment owner, final Fragment activity, final LoadingPanelView loadingPanel) {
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
            final Schedule schedule = ScheduleDetailFragment.getLastSchedule(objs);

            // Calendars are loaded fresh from the context on each run and attached to the
            // schedule, passed as a one-element list, before the transfer starts.
            List<AndroidCalendar> androidCalendars = CalendarTools.loadAllCalendars(context);

            Schedule.assignCalendars(java.util.Collections.singletonList(schedule), androidCalendars);

            broadcaster = Broadcaster.forSchedule(context, schedule.getId());

            // Start broadcast.
            broadcaster.sendStarted();

            // The wrapper is registered after the start broadcast, the reverse of
            // ImportProcessTask.
            final BroadcastingProcessListenerWrapper<E> listenerWrapper = new BroadcastingProcessListenerWrapper<>(broadcaster,
                    listener);
            setListener(listenerWrapper);

            try {
                // Holding the exception lets handleProcessResult report both outcomes;
                // SneakyThrows allows the rethrow below.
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
