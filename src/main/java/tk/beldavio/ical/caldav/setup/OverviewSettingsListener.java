/*
 * Ties the single checkbox of the overview settings dialog to the "store overview" preference.
 * onItemsCollected loads the stored value into the checkbox, onCheckedStatesChanged writes it
 * back, and toggles are ignored.
 */
package tk.beldavio.ical.caldav.setup;

import android.view.View;
import android.widget.Checkable;

import java.util.List;

import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.tools.DialogFactory;

class OverviewSettingsListener implements DialogFactory.CheckableGroupCallback {
  final CalDavOverviewFragment overview;
  final Preferences settings;

  OverviewSettingsListener(final CalDavOverviewFragment overview, final Preferences settings) {
    this.overview = overview;
    this.settings = settings;
  }

  @Override
  public <E extends View & Checkable> void onItemsCollected(final List<E> views) {
    // Relies on the dialog passing at least one checkable view; index 0 is the one tied to this
    // setting.
    views.get(0).setChecked(settings.isStoreOverviewCalDAV());
  }

  @Override
  public void onCheckedStatesChanged(final boolean[] checkedStates) {
    // Only the first state is stored; any other entries are ignored.
    settings.setStoreOverviewCalDAV(checkedStates[0]);
  }

  @Override
  public <E extends View & Checkable> void onItemToggled(
          final int id,
          final List<E> views, final boolean nextState
  ) {

  }
}
