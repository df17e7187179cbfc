/*
 * Dialog button listener that fires the start activity's calendar view click handler, passing null
 * as the view.
 */
package tk.beldavio.ical.schedule;

import android.content.DialogInterface;

class ImportTestListener
  implements DialogInterface.OnClickListener {
  final FinishImportFragment parent;

  ImportTestListener(FinishImportFragment parent) {
    this.parent = parent;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    parent.getStartActivity().getCalendarView().onClick(null);
  }
}
