/*
 * Transmitter task that builds a new DeleteAndReimportTask on each createTask call. The task is
 * bound to the fragment and to the fragment's loading panel at that moment.
 */
package tk.beldavio.ical.dashboard;

import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;
import tk.beldavio.ical.tasks.DeleteAndReimportTask;

class ImportProcessTask extends ServiceTransmitter.TransmitterTask {
    private final InsertFragment fragment;

    ImportProcessTask(InsertFragment insertFragment, Class taskClass) {
        super(taskClass);
        this.fragment = insertFragment;
    }

    @Override
    public DeleteAndReimportTask createTask() {
        return new DeleteAndReimportTask(fragment, fragment.getLoadingPanel());
    }
}
