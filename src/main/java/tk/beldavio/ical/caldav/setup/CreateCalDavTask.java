/*
 * Removes an overview row's calendars. In the background it replaces the calendar list of the
 * account named by the row with an empty list; on success it removes the "CaldavCreate" job for
 * that name and reloads the overview. It gets the account helper and the row through its
 * CreateConfirmListener parent.
 */
package tk.beldavio.ical.caldav.setup;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.services.jobservice.Who;
import tk.beldavio.ical.tasks.BaseProgressTask;

class CreateCalDavTask extends BaseProgressTask<Void, Void> {
  final CreateConfirmListener parent;

  CreateCalDavTask(
          final CreateConfirmListener parent,
          final Fragment fragment,
          final LoadingPanelView loadingPanelView
  ) {
    super(fragment, loadingPanelView);

    this.parent = parent;
  }

  @Override
  protected void onSuccess(Void aVoid) {
    super.onSuccess(aVoid);
    // The Who carries only the CALDAV type and the row's name, with every other field zero or
    // null.
    JobService.removeJob(
            "CaldavCreate",
            getContext(),
            new Who(Schedule.TYPE.CALDAV, 0L, parent.item.getName(), 0L, null, 0, null, null)
    );
    parent.overview.cancelLoadTask();
  }

  @Override
  protected Void doInBackground(Void aVoid) {
    // The account is looked up by the row's name and left in place; only its calendar list is
    // emptied.
    parent.overview.accountHelper.updateCalendarInfos(
            parent.overview.accountHelper.getAccountByName(parent.item.getName()),
            new ArrayList<CalendarInfo>()
    );
    return null;
  }
}
