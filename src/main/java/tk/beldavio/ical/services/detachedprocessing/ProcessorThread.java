/*
 * A background thread for one service start. It reads the task id from the intent's ID extra, runs
 * that transmitter's execute with the service as context, then unregisters it, which may stop the
 * service.
 */
package tk.beldavio.ical.services.detachedprocessing;

import android.content.Intent;

class ProcessorThread extends Thread {
    final DetachedProcessorService service;
    final Intent intent;

    ProcessorThread(final DetachedProcessorService service, final Intent intent) {
        this.service = service;
        this.intent = intent;
    }

    @Override
    public void run() {
        long taskId;
        taskId = intent.getLongExtra("ID", 0);
        DetachedProcessorService.LOG.debug("Spawning new service thread: {}", taskId);
        DetachedProcessorService.getTransmitter(taskId).execute(service);
        service.removeTransmitter(taskId);
    }
}
