/*
 * Receives the schedule types picked in the start-all dialog. It starts a JobService job for each
 * schedule of a picked type, plus one job per iCal account when CalDAV is picked.
 */
package tk.beldavio.ical.dashboard;

import android.accounts.Account;
import android.util.Pair;
import android.widget.Toast;

import java.util.List;

import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.R;

class StartAllCallback implements DialogFactory.ScheduleTypeCallback {
    final StartAllTask task;
    final Pair<List<Schedule>, Account[]> schedulesAndAccounts;

    StartAllCallback(StartAllTask task, Pair<List<Schedule>, Account[]> schedulesAndAccounts) {
        this.task = task;
        this.schedulesAndAccounts = schedulesAndAccounts;
    }

    @Override
    public void onTypesChosen(List<Schedule.TYPE> scheduleTypesToStart) {
        // StartAllTask has already removed CalDAV schedules from this list, so CalDAV jobs start
        // only through the account loop below.
        for (Schedule schedule : schedulesAndAccounts.first) {
            if (!scheduleTypesToStart.contains(schedule.getType())) {
                continue;
            }

            JobService.startJob("StartAll", task.getContext(), JobService.whoFromSchedule(schedule));
        }

        if (scheduleTypesToStart.contains(Schedule.TYPE.CALDAV)) {
            for (Account account : schedulesAndAccounts.second) {
                JobService.startJob(
                        "StartAll",
                        task.getContext(),
                        JobService.whoFromAccount(task.getContext(), account)
                );
            }
        }

        // The toast shows whenever at least one type was picked, even if nothing matched and no
        // job started.
        if (scheduleTypesToStart.size() > 0) {
            Toast.makeText(task.getContext(), R.string.dialog_start_all_toast_success, Toast.LENGTH_SHORT)
                 .show();
        }
    }
}
