package tk.beldavio.ical.views.network;

import android.view.View;
import android.widget.AdapterView;

/**
 * Shows the pinned list only for position 1 (WLAN). ALL and no-roaming hide it.
 */
class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    final NetworkTypeWidget widget;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        widget.filterContainer.setVisibility(position == 0 || position == 2 ? View.GONE : View.VISIBLE);
    }

    SpinnerSelectionListener(NetworkTypeWidget widget) {
        this.widget = widget;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
