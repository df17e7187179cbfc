/*
 * Dialog button listener that turns off attendee use in the given import configuration, pushes it
 * into the fragment's settings view, and then saves the current schedule.
 */
package tk.beldavio.ical.schedule;

import android.content.DialogInterface;

import tk.beldavio.ical.processor._import.ImportConfiguration;

class ImportConfigListener
  implements DialogInterface.OnClickListener {
  final FinishImportFragment parent;
  final ImportConfiguration importConfig;

  ImportConfigListener(final FinishImportFragment parent, final ImportConfiguration importConfig) {
    this.parent = parent;
    this.importConfig = importConfig;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The configuration object is changed in place before it is handed on, so the settings view
    // receives it with attendees already off.
    importConfig.setUseAttendees(false);
    parent.settingsView.setImportConfiguration(importConfig);
    parent.saveCurrentSchedule();
  }
}
