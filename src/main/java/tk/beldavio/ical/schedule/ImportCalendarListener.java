package tk.beldavio.ical.schedule;

import android.content.DialogInterface;

class ImportCalendarListener
  implements DialogInterface.OnClickListener {
  final FinishImportFragment parent;

  ImportCalendarListener(FinishImportFragment parent) {
    this.parent = parent;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Any click on this dialog button loads the tags of the settings view.
    parent.settingsView.loadTags();
  }
}
