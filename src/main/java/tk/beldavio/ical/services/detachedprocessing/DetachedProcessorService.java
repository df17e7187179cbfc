/*
 * An Android service that runs detached tasks on background threads. startTransmitter registers a
 * ServiceTransmitter in a static map under a nanoTime id and starts the service with that id.
 * onStartCommand then spawns a ProcessorThread that looks the transmitter up, runs it and removes
 * it. The map is shared between threads and is only touched under its own lock. When the last
 * transmitter is removed, the service stops itself before Android O, or leaves foreground state on
 * O and later.
 */
package tk.beldavio.ical.services.detachedprocessing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import tk.beldavio.ical.notify.NotificationHelper;
import tk.beldavio.ical.notify.NotificationIds;
import tk.beldavio.ical.notify.channel.groups.BackgroundChannels;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tasks.ProcessTask;
import tk.beldavio.ical.tools.backstack.BackStack;
import tk.beldavio.icalimportexport.R;

public class DetachedProcessorService extends Service {
    static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DetachedProcessorService.class);

    /**
     * The map is static so transmitters outlive the screen that started them and can be found
     * again by id.
     */
    private static Map<Long, ServiceTransmitter> transmitters = new HashMap<>();

    final void removeTransmitter(final long id) {
        synchronized (transmitters) {
            transmitters.remove(id);

            if (transmitters.isEmpty()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    stopSelf();
                }

                else {
                    stopForeground(1);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent carries no task id, so no thread is started.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // A service started with startForegroundService on O and later must call startForeground
        // soon after, so the background notification is posted before any work begins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NotificationIds.primaryNotificationId(), NotificationHelper
                    .getBuilder(this, BackgroundChannels.runningChannel, getString(R.string.notification_background_title), null)
                    .build());
        }

        new ProcessorThread(this, intent).start();

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * onPreExecute runs on the caller's thread, and the transmitter is in the map before the
     * service starts, so the ProcessorThread can find it by id.
     */
    public static <E extends Serializable, F extends Serializable, G extends BaseProgressTask<E, F> & ProcessTask<E, F>> ServiceTransmitter startTransmitter(final Context context, final G task, final BackStack parameters, final E argument) {
        Intent serviceIntent = new Intent(context, DetachedProcessorService.class);
        // The id is also the cache file name and, divided by one million, the notification id.
        long taskId = System.nanoTime();
        task.onPreExecute();

        final ServiceTransmitter<E, F, G> processor = new ServiceTransmitter<>(taskId,
                task,
                parameters,
                argument);

        synchronized (transmitters) {
            transmitters.put(taskId, processor);
        }

        serviceIntent.putExtra("ID", taskId);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(serviceIntent);
        }

        else {
            //noinspection NewApi
            context.startForegroundService(serviceIntent);
        }

        return processor;
    }

    public static ServiceTransmitter getTransmitter(long id) {
        synchronized (transmitters) {
            return transmitters.get(id);
        }
    }
}
