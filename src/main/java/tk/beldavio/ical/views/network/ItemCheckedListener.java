/*
 * Relays a pinned-network row's name-only checkbox change to the widget's listener, then redraws
 * that row's label.
 */
package tk.beldavio.ical.views.network;

import android.widget.CompoundButton;

class ItemCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final WlantListItem item;
    final WlantListItem.FilterItemListener listener;

    ItemCheckedListener(WlantListItem item, WlantListItem.FilterItemListener listener) {
        this.item = item;
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        listener.onItemCheckedChange(item.item, isChecked);
        // Runs after the listener call; updateText picks its text from the checkbox state, not
        // from the item.
        item.updateText();
    }
}
