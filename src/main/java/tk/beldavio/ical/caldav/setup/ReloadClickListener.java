/*
 * Lets a dialog button restart the save on the setup fragment by calling startSave, whichever
 * button was pressed.
 */
package tk.beldavio.ical.caldav.setup;

import android.content.DialogInterface;

class ReloadClickListener implements DialogInterface.OnClickListener {
  final CaldavSetupFragment dialogTarget;

  ReloadClickListener(final CaldavSetupFragment dialogTarget) {
    this.dialogTarget = dialogTarget;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialogTarget.startSave();
  }
}
