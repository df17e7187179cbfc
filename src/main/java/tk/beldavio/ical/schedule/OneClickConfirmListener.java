/*
 * Dialog handler that removes the scheduled job for the owner's schedule, deletes that schedule
 * from the database by id, and navigates back. It ignores which button was pressed.
 */
package tk.beldavio.ical.schedule;

import android.content.DialogInterface;

import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.services.jobservice.JobService;

class OneClickConfirmListener implements DialogInterface.OnClickListener {
    final ScheduleDetailFragment owner;

    OneClickConfirmListener(ScheduleDetailFragment owner) {
        this.owner = owner;
    }

    @Override public void onClick(final DialogInterface dialog, final int which) {
        JobService.removeJob("OneSched", this.owner.getContext(), JobService.whoFromSchedule(owner.schedule));
        Database.getInstance(owner.getActivity()).delete(owner.schedule.getId());

        this.owner.navigateBack();
    }
}
