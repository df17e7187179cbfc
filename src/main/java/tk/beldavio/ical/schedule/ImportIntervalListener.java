package tk.beldavio.ical.schedule;

import android.content.DialogInterface;

class ImportIntervalListener
  implements DialogInterface.OnClickListener {
  final FinishImportFragment parent;

  ImportIntervalListener(FinishImportFragment parent) {
    this.parent = parent;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Any click hides the tag keyboard of the settings view. The button index is ignored.
    parent.settingsView.hideTagKeyboard();
  }
}
