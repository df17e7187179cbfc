/*
 * Routes a click on a row's remove button: a row with no bound network asks the listener to
 * rescan, while a bound row reports its network.
 */
package tk.beldavio.ical.views.network;

import android.view.View;

class ItemClickListener implements View.OnClickListener {
    final WlantListItem item;
    final WlantListItem.FilterItemListener listener;

    ItemClickListener(WlantListItem item, WlantListItem.FilterItemListener listener) {
        this.item = item;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        // refreshFilterItems never binds the container's first child, so only that row can reach
        // here with a null item.
        if (item.item == null) {
            listener.onRetry();
        } else {
            listener.onItemClick(item.item);
        }
    }
}
