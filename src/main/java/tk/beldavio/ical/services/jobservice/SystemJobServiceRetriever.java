/*
 * A Lollipop job service that, when run, reports a connectivity change with the current WLAN to
 * JobService and returns false because its work finishes inside onStartJob.
 */
package tk.beldavio.ical.services.jobservice;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.os.Build;

import tk.beldavio.ical.tools.network.NetworkUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SystemJobServiceRetriever extends android.app.job.JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        JobService.sendConnectivityChange("SystemJobService", this, NetworkUtils.currentWlan(this, true));
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        return false;
    }
}
