/*
 * Transmitter task that builds a credential export task on each createTask call. The task reports
 * back to the owning ExportFragment and shows progress on that fragment's loading panel.
 */
package tk.beldavio.ical.dashboard;

import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;
import tk.beldavio.ical.tasks.ExportTask;

class CredentialJob extends ServiceTransmitter.TransmitterTask {
    final ExportFragment owner;

    CredentialJob(ExportFragment owner, Class s) {
        super(s);
        this.owner = owner;
    }

    @Override
    public ExportTask createTask() {
        return new OwnerJobCredentialTask(this, owner, owner.getLoadingPanel());
    }
}
