/*
 * Gathers what the dashboard's start-all action can run. In the background it loads every
 * non-CalDAV schedule and the iCal accounts. On success it either shows a toast when both are
 * empty, or opens a per-type count dialog whose callback starts the jobs.
 */
package tk.beldavio.ical.dashboard;

import android.accounts.Account;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.icalimportexport.R;

class StartAllTask extends BaseProgressTask<Void, Pair<List<Schedule>, Account[]>> {
    final DashboardFragment dashboard;

    StartAllTask(
            DashboardFragment dashboard,
            Fragment owner,
            LoadingPanelView loadingPanelView
    ) {
        super(owner, loadingPanelView);
        this.dashboard = dashboard;
    }

    @Override
    protected Pair<List<Schedule>, Account[]> doInBackground(Void aVoid) {
        List<Schedule> schedules =
                Database.getInstance(getContext()).getSchedules(Schedule.TYPE.values());

        // Entries are removed through the iterator, which allows deleting them while walking the
        // list.
        Iterator<Schedule> sheduleIterator = schedules.iterator();
        while (sheduleIterator.hasNext()) {
            Schedule schedule = sheduleIterator.next();
            if (schedule.getType() == Schedule.TYPE.CALDAV) {
                sheduleIterator.remove();
            }
        }

        // Starts empty and stays empty if the account lookup throws, so a failure leaves only the
        // schedules to run.
        Account[] accounts = new Account[0];
        try {
            AccountHelper accountHelper =
                    new AccountHelper(
                            getContext()
                    );

            accounts = accountHelper.getICalAccounts();
        } catch (Exception e) {

        }
        return new Pair<>(schedules, accounts);
    }

    @Override
    protected void onSuccess(Pair<List<Schedule>, Account[]> templates) {
        if ((templates.first.size() <= 0) && (templates.second.length <= 0)) {
            Toast.makeText(getContext(), R.string.dialog_start_all_toast_nothing, Toast.LENGTH_SHORT).show();
            return;
        }

        int[] amounts = new int[Schedule.TYPE.values().length];

        // Counts come from a fresh query of all types, CalDAV schedules included, and the CalDAV
        // slot is then overwritten with the account count. Example: two schedules of one type, one
        // CalDAV schedule and three accounts give 2 in that type's slot and 3 for CalDAV.
        List<Schedule> schedulesToShow = Database.getInstance(getContext()).getSchedules(Schedule.TYPE.values());
        for (Schedule schedule : schedulesToShow) {
            amounts[schedule.getType().ordinal()] += 1;
        }
        amounts[Schedule.TYPE.CALDAV.ordinal()] = templates.second.length;

        DialogFactory.showScheduleTypeChooser(
                getContext(),
                amounts,
                new StartAllCallback(this, templates));
    }
}
