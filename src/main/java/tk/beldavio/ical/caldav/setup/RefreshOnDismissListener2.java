/*
 * The last step of the dismiss chain: closing the calendar update dialog moves the setup fragment
 * to its next screen, reached through the ProcessAccountDismissListener and its SaveTask.
 */
package tk.beldavio.ical.caldav.setup;

import android.content.DialogInterface;

class RefreshOnDismissListener2 implements DialogInterface.OnDismissListener {
  final ProcessAccountDismissListener owner;

  RefreshOnDismissListener2(final ProcessAccountDismissListener owner) {
    this.owner = owner;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    owner.owner.fragment.openNextFragment();
  }
}
