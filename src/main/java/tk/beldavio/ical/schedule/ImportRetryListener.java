/*
 * Dialog button listener that saves the fragment's current schedule again whenever any button is
 * clicked.
 */
package tk.beldavio.ical.schedule;

import android.content.DialogInterface;

class ImportRetryListener
  implements DialogInterface.OnClickListener {
  final FinishImportFragment parent;

  ImportRetryListener(FinishImportFragment parent) {
    this.parent = parent;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    parent.saveCurrentSchedule();
  }
}
