package tk.beldavio.ical.views.network;

import android.content.DialogInterface;

import tk.beldavio.ical.model.WlanItem;

/**
 * List.remove removes only the first entry equal to item, then the rows are rebuilt.
 */
class RemoveItemClickListener implements DialogInterface.OnClickListener {
    final NetworkTypeWidget widget;
    final WlanItem item;

    RemoveItemClickListener(NetworkTypeWidget widget, WlanItem item) {
        this.widget = widget;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        widget.pinnedNetworks.remove(item);
        widget.refreshFilterItems();
    }
}
