/*
 * Moves the SaveTask's setup fragment to its next screen when a dialog closes; it reaches the same
 * end as RefreshOnDismissListener2 but without the update dialog in between.
 */
package tk.beldavio.ical.caldav.setup;

import android.content.DialogInterface;

class ReloadOnDismissListener implements DialogInterface.OnDismissListener {
  final CaldavSetupFragment.SaveTask owner;

  ReloadOnDismissListener(final CaldavSetupFragment.SaveTask owner) {
    this.owner = owner;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    owner.fragment.openNextFragment();
  }
}
