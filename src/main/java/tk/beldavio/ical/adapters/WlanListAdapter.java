/*
 * Lists Wi-Fi networks in two sections. Items in the set passed to setConnectedItems get the
 * connected header, and all others get the new header. Each row's root view is the item view,
 * which binds the item and shows the header only on the first row of a section.
 */
package tk.beldavio.ical.adapters;

import android.content.Context;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import tk.beldavio.android.deprecatedutils.views.adapters.SectionAdapter;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.views.network.WlantListItem;
import tk.beldavio.icalimportexport.R;

public class WlanListAdapter extends SectionAdapter<WlanItem, WlanListAdapter.WlanViewHolder> {

	public WlanListAdapter(Context context) {
		super(R.layout.layout_list_item_wlan);
		connectedHeader = context.getString(R.string.view_networktype_wlan_scan_header_connected);
		newHeader = context.getString(R.string.view_networktype_wlan_scan_header_new);
	}

	private String connectedHeader;

	private String newHeader;

	private Set<WlanItem> connectedItems = new HashSet<>();

	/**
	 * Keeps the given set itself rather than a copy, so later changes to that set move items
	 * between sections.
	 */
	public void setConnectedItems(Set<WlanItem> items) {
		connectedItems = items;
	}

	@Override
	protected CharSequence sectionNameOf(WlanItem item) {
		if (connectedItems.contains(item)) {
			return connectedHeader;
		}
		return newHeader;
	}

	@Override
	public WlanViewHolder createViewHolder() {
		return new WlanViewHolder();
	}

	@Override
	public void initViewHolder(View v, WlanViewHolder holder) {
		// The layout's root view must be a WlantListItem for this cast to work.
		holder.itemView = (WlantListItem) v;

	}

	@Override
	public void bindViewWithSection(WlanItem item, int position, WlanViewHolder holder, boolean isSectionblock) {
		// The header is hidden on every row except the first of a section, and its text is set
		// only where it is shown.
		holder.itemView.getHeader().setVisibility(isSectionblock ? View.VISIBLE : View.GONE);
		if (isSectionblock) {
			holder.itemView.getHeader().setText(sectionNameOf(item));
		}
		holder.itemView.bind(item, false, false);
	}

	class WlanViewHolder {

		private WlantListItem itemView;

	}

}
