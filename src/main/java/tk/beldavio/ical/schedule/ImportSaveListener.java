package tk.beldavio.ical.schedule;

import android.content.DialogInterface;

class ImportSaveListener
  implements DialogInterface.OnClickListener {
  final FinishImportFragment parent;

  ImportSaveListener(FinishImportFragment parent) {
    this.parent = parent;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Saves only when the settings view's reminders validate. Otherwise the click does nothing.
    if (parent.settingsView.isReminderValid()) {
      parent.onSaveClicked();
    }
  }
}
