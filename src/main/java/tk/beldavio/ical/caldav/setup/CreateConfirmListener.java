/*
 * Runs the delete for one overview row when the confirm dialog calls it, keeping the row and the
 * overview for CreateCalDavTask to read.
 */
package tk.beldavio.ical.caldav.setup;

import android.content.DialogInterface;

import tk.beldavio.ical.model.caldav.CalendarJobInfo;

class CreateConfirmListener implements DialogInterface.OnClickListener {
  final CalendarJobInfo item;
  final CalDavOverviewFragment overview;

  CreateConfirmListener(
          final CalDavOverviewFragment overview,
          final CalendarJobInfo item
  ) {
    this.overview = overview;
    this.item = item;
  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    // which is not checked, so any button routed to this listener starts the task.
    new CreateCalDavTask(this, overview, overview.getLoadingPanel()).execute();
  }
}
