/*
 * Provider that ArchiveFragment.buildResultIntent registers for CalendarEventsDeleteTask.
 * createTask builds a new delete task through the fragment, bound to its loading panel.
 */
package tk.beldavio.ical.archive;

import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;

class DeleteTaskProvider extends ServiceTransmitter.TransmitterTask {
    final ArchiveFragment owner;

    DeleteTaskProvider(ArchiveFragment fragmentOwner, Class taskClass) {
        super(taskClass);
        this.owner = fragmentOwner;
    }

    @Override
    public Object createTask() {
        return this.owner.createDeleteTask();
    }
}
