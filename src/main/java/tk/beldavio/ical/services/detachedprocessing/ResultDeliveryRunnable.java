/*
 * Delivers results loaded from the cache file on the handler's thread. It cancels the task's
 * notification, then calls finish2 with the saved result, the load error and the saved argument.
 */
package tk.beldavio.ical.services.detachedprocessing;

import tk.beldavio.ical.notify.NotificationHelper;

class ResultDeliveryRunnable implements Runnable {
    final ResultLoaderThread loader;

    ResultDeliveryRunnable(final ResultLoaderThread loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        NotificationHelper.cancel(loader.task.getContext(), ServiceTransmitter.toNotificationId(loader.taskId));
        loader.task.finish2(loader.extraResult, loader.loadError, loader.result);
    }
}
