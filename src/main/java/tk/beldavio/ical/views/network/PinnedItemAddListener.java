package tk.beldavio.ical.views.network;

import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.tools.DialogFactory;

/**
 * Appends the chosen WLAN and rebuilds the rows. This method does not check for an entry already
 * pinned.
 */
class PinnedItemAddListener implements DialogFactory.WlanSelectCallback {
    final NetworkTypeWidget widget;

    PinnedItemAddListener(NetworkTypeWidget widget) {
        this.widget = widget;
    }

    @Override
    public void onWlanSelected(WlanItem item) {
        widget.pinnedNetworks.add(item);
        widget.refreshFilterItems();
    }
}
