/*
 * Dialog button listener that passes its stored schedule to the fragment's checkAndSave, so that
 * method runs before anything is saved.
 */
package tk.beldavio.ical.schedule;

import android.content.DialogInterface;

import tk.beldavio.ical.model.Schedule;

class ImportScheduleListener
  implements DialogInterface.OnClickListener {
  final FinishImportFragment parent;
  final             Schedule schedule;

  ImportScheduleListener(FinishImportFragment parent, Schedule schedule) {
    this.parent = parent;
    this.schedule = schedule;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    parent.checkAndSave(schedule);
  }
}
