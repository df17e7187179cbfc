/*
 * Provider that ArchiveFragment.buildResultIntent registers for
 * tk.beldavio.ical.tasks.ArchiveTask. createTask returns a new ProcessTask from the fragment, so a
 * rebuilt task still calls back into processArchive.
 */
package tk.beldavio.ical.archive;

import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;

class ProcessTaskProvider extends ServiceTransmitter.TransmitterTask {
    final ArchiveFragment owner;

    ProcessTaskProvider(ArchiveFragment fragmentOwner, Class taskClass) {
        super(taskClass);
        this.owner = fragmentOwner;
    }

    @Override
    public Object createTask() {
        return this.owner.createProcessTask();
    }
}
