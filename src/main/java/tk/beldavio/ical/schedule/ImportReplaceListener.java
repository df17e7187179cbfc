/*
 * Dialog button listener that saves the schedule it was built with, rather than the fragment's
 * current one, through the fragment's saveSchedule.
 */
package tk.beldavio.ical.schedule;

import android.content.DialogInterface;

import tk.beldavio.ical.model.Schedule;

class ImportReplaceListener
  implements DialogInterface.OnClickListener {
  final FinishImportFragment parent;
  final             Schedule schedule;

  ImportReplaceListener(FinishImportFragment parent, Schedule schedule) {
    this.parent = parent;
    this.schedule = schedule;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    parent.saveSchedule(schedule);
  }
}
