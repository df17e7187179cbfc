/*
 * Receives jobs from the platform scheduler and hands each job that carries an integer "id" extra
 * to the app's own job service under the "RetriggerJobReceiver" tag, together with its stored
 * backoff count; jobs without parameters, without an "id" key, or whose id reads as -1 are only
 * logged.
 */
package tk.beldavio.ical.services;

import android.app.job.JobService;

public class PlannedOperationJobReceiver extends JobService {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.service.PlannedOperationJobReceiver");

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onStartJob(android.app.job.JobParameters jobParameters) {
        if (jobParameters == null) {
            log.warn("Empty job found…");
        }
        else if (!jobParameters.getExtras().containsKey("id")) {
            log.warn("Old job found…");
        }
        else {
            try {
                // A missing id reads as -1 and is then logged as an empty job, while a missing
                // backoff count is passed on as -1.
                int id = jobParameters.getExtras().getInt("id", -1);
                int backoffCount = jobParameters.getExtras().getInt("jobserviceBackoffCount", -1);

                if (id != -1) {

                    tk.beldavio.ical.services.jobservice.JobService.startJobById("RetriggerJobReceiver", this, id, backoffCount);
                }
                else {
                    log.warn("Empty job found…");
                }

            }
            catch (Exception e) {
                log.error("Failed to deserialize job: {}", jobParameters.getJobId(), e);

            }
        }
        // Returning false tells the platform the job is complete and needs no more background
        // work, even when handing it on failed.
        return false;
    }

    @Override
    public boolean onStopJob(android.app.job.JobParameters jobParameters) {
        return false;
    }
}
