/*
 * Runs when a dialog of the setup save is dismissed and opens the calendar update dialog for the
 * fragment's account, using the first three entries of lists. RefreshOnDismissListener2 then
 * continues when that dialog is closed. lists must hold at least three entries.
 */
package tk.beldavio.ical.caldav.setup;

import android.content.DialogInterface;

import java.util.List;

import tk.beldavio.ical.tools.DialogFactory;

class ProcessAccountDismissListener implements DialogInterface.OnDismissListener {
  final CaldavSetupFragment.SaveTask owner;
  final List[] lists;

  ProcessAccountDismissListener(
          final CaldavSetupFragment.SaveTask owner,
          final List[] lists
  ) {
    this.owner = owner;
    this.lists = lists;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    DialogFactory.showCalendarUpdateDialog(
            owner.fragment.account,
            owner.getActivity(),
            lists[0],
            lists[1],
            lists[2],
            true,
            new RefreshOnDismissListener2(this)
    );
  }
}
