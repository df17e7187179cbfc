/*
 * Transmitter task for a given task class. The task instance is not built here; it comes from
 * InsertFragment.createTask on each createTask call.
 */
package tk.beldavio.ical.dashboard;

import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;
import tk.beldavio.ical.tasks.ImportCalendarTask;

/**
 * Transmitter task whose task instance comes from the fragment's createTask.
 */
class ExportProcessTask extends ServiceTransmitter.TransmitterTask {
    private final InsertFragment fragment;

    ExportProcessTask(final InsertFragment fragment, final Class<?> taskClass) {
        super(taskClass);
        this.fragment = fragment;
    }

    @Override
    public ImportCalendarTask createTask() {
        return fragment.createTask();
    }
}
