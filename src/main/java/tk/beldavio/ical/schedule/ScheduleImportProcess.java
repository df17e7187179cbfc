/*
 * Transmitter task whose createTask asks the owning ScheduleDetailFragment for a transfer
 * processor; the given task class goes to the superclass.
 */
package tk.beldavio.ical.schedule;

import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;

class ScheduleImportProcess extends ServiceTransmitter.TransmitterTask {

    final ScheduleDetailFragment process;

    ScheduleImportProcess(final ScheduleDetailFragment process, final Class<?> taskClass) {
        super(taskClass);
        this.process = process;
    }

    @Override
    public Object createTask() {
        return this.process.createTransferProcessor();
    }
}
