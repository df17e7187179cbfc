package tk.beldavio.ical.testing;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import tk.beldavio.ical.services.RunningMuini;
import tk.beldavio.ical.services.jobservice.JobService;

/**
 * The host's job scheduler for tests (use with @Config(shadows = Jobs.class)): Robolectric's keeps
 * the JobInfo of enqueued work but drops the work itself, so this one records it and, like the
 * system, hands it to the JobIntentService; it fires scheduled jobs and runs started IntentServices.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<Intent> work = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem item) {
        work.add(item.getIntent());
        return super.enqueue(job, item);
    }

    public static JobScheduler scheduler() {
        return (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Runs the enqueued JobService work and the started RunningMuini intents until none is left.
     */
    public static void runAll() {
        boolean ran = true;
        while (ran) {
            ran = false;
            while (!work.isEmpty()) {
                JobService service = Robolectric.buildService(JobService.class).create().get();
                ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
                    ReflectionHelpers.ClassParameter.from(Intent.class, work.remove(0)));
                ran = true;
            }
            for (Intent intent : takeStarted(RunningMuini.class)) {
                Robolectric.buildIntentService(RunningMuini.class, intent).create().handleIntent();
                ran = true;
            }
        }
    }

    /**
     * The system's part when a scheduled job is due: its service gets onStartJob with the job's extras.
     */
    public static void fire(int jobId) throws Exception {
        JobInfo info = scheduler().getPendingJob(jobId);
        android.app.job.JobService service = (android.app.job.JobService) Robolectric
            .buildService(Class.forName(info.getService().getClassName()).asSubclass(Service.class)).create().get();
        service.onStartJob(new JobParameters(null, null, jobId, info.getExtras(), null, null, 0, false, false, false,
            null, null, null));
    }

    /**
     * Removes and returns the intents started for one service class.
     */
    public static List<Intent> takeStarted(Class<?> serviceClass) {
        List<Intent> taken = new ArrayList<>();
        List<Intent> others = new ArrayList<>();
        org.robolectric.shadows.ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            (serviceClass.getName().equals(intent.getComponent().getClassName()) ? taken : others).add(intent);
        }
        for (Intent other : others) {
            RuntimeEnvironment.getApplication().startService(other);
        }
        return taken;
    }
}
