/*
 * Lists time zones with their id and display name. A GMT offset label is added when the display
 * name does not already contain one, and a marker is shown for zones that use daylight saving.
 */
package tk.beldavio.ical.adapters;

import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.TimeZone;

import tk.beldavio.android.deprecatedutils.views.adapters.ViewHolderAdapter;
import tk.beldavio.icalimportexport.R;

public class TimeZoneAdapter extends ViewHolderAdapter<TimeZone, TimeZoneAdapter.TimeZoneViewHolder> {

	public TimeZoneAdapter(List<TimeZone> items) {
		super(items, R.layout.list_item_timezone);
	}

	@Override
	public void bindView(TimeZone item, int position, TimeZoneViewHolder holder) {
		holder.titleView.setText(item.getID());
		holder.subtitleView.setText(item.getDisplayName());

		// A display name that already contains GMT makes the separate offset label redundant, so
		// the label is hidden.
		boolean gmtInSubtitle = holder.subtitleView.getText().toString().contains("GMT");
		if (gmtInSubtitle) {
			holder.offsetView.setVisibility(View.GONE);
		} else {
			holder.offsetView.setVisibility(View.VISIBLE);
			// Uses the raw offset, which excludes daylight saving. Milliseconds are truncated to
			// seconds before the sign is dropped, so -12600000 gives 12600 seconds, which is 3
			// hours and 30 minutes, shown as GMT-03:30.
			int totalSeconds = Math.abs(item.getRawOffset() / 1000);
			int hours = totalSeconds / (60 * 60);
			int minutes = totalSeconds % (60 * 60) / 60;
			if (item.getRawOffset() < 0) {
				holder.offsetView.setText(String.format("GMT-%02d:%02d", hours, minutes));
			} else {
				holder.offsetView.setText(String.format("GMT+%02d:%02d", hours, minutes));
			}
		}
		// The marker is shown for any nonzero saving.
		holder.dstView.setVisibility(item.getDSTSavings() == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void initViewHolder(View v, TimeZoneViewHolder holder) {
		holder.titleView = (TextView) v.findViewById(R.id.list_item_timezone_title);
		holder.subtitleView = (TextView) v.findViewById(R.id.list_item_timezone_subtitle);
		holder.offsetView = (TextView) v.findViewById(R.id.list_item_timezone_gmtoffset);
		holder.dstView = v.findViewById(R.id.list_item_timezone_dst);
	}

	@Override
	public TimeZoneViewHolder createViewHolder() {
		return new TimeZoneViewHolder();
	}

	class TimeZoneViewHolder {

		private TextView titleView;

		private TextView subtitleView;

		private TextView offsetView;

		private View dstView;

	}
}
