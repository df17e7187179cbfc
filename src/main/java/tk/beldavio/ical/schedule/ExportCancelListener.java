/*
 * Dialog button listener that makes the export fragment build and save its schedule, whichever
 * button index is clicked.
 */
package tk.beldavio.ical.schedule;

import android.content.DialogInterface;

class ExportCancelListener
  implements DialogInterface.OnClickListener {
  final ScheduleExportFragment fragment;

  ExportCancelListener(ScheduleExportFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    fragment.onSaveConfirmed();
  }
}
