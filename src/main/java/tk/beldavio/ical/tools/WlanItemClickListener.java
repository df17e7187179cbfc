/*
 * Handles a tap in a network list. The tapped WlanItem reaches the callback and the dialog closes
 * only when the item is not already in items, checked through its equals. Tapping an entry that is
 * already listed does nothing and keeps the dialog open.
 */
package tk.beldavio.ical.tools;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import tk.beldavio.ical.model.WlanItem;

class WlanItemClickListener implements AdapterView.OnItemClickListener {
    final List items;
    final DialogFactory.WlanSelectCallback callback;
    final AlertDialog dialog;

    WlanItemClickListener(List items, DialogFactory.WlanSelectCallback callback, AlertDialog dialog) {
        this.items = items;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final WlanItem item = (WlanItem) parent.getAdapter().getItem(position);
        if (!items.contains(item)) {
            callback.onWlanSelected(item);
            dialog.dismiss();
        }
    }
}
