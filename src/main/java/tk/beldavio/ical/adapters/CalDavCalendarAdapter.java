/*
 * Shows CalDAV calendars grouped into sections by connection state, with a checkbox per row for
 * picking which ones to use. setItems must run first: it builds the selection set that binding
 * reads, preselecting every connected wrapper. Tapping a row toggles its checkbox through a tag
 * chain (root view to checkbox to wrapper) and keeps the set in step. Rows whose server grants
 * write access also get an underlined, clickable access label, which opens the access-mode dialog
 * through AccessModeClickListener.
 */
package tk.beldavio.ical.adapters;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tk.beldavio.android.deprecatedutils.views.adapters.SectionAdapter;
import tk.beldavio.ical.model.caldav.ConnectionWrapper;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.icalimportexport.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Adapter for displaying a list of CalDAV {@link ConnectionWrapper}. */
public class CalDavCalendarAdapter extends SectionAdapter<ConnectionWrapper, CalDavCalendarAdapter.CalDavViewHolder> implements
View.OnClickListener {

	private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.adapters.CalDavCalendarAdapter");

	/**
	 * Live selection read by getSelectedConnections; only assigned in setItems, so it is null
	 * until the first setItems call.
	 */
	private Set<ConnectionWrapper> selectedConnections;
	private String connectedText;
	private String notConnectedText;
	private String ownerText;
	private String readOnlyText;
	private String readWriteText;
	private String serverDeletedText;

	/**
	 * A single shared instance, attached only to rows whose remote access level allows writing.
	 */
	private View.OnClickListener checkClickListener = new AccessModeClickListener(this);

	/**
	 * All labels are resolved once here; the owner label already has the account name filled in.
	 */
	public CalDavCalendarAdapter(final String accountName, final Resources resources) {
		super(R.layout.list_item_caldavcalendar);

		this.connectedText = resources.getString(R.string.activity_calcreate_connected);
		this.notConnectedText = resources.getString(R.string.activity_calcreate_not_connected);
		this.serverDeletedText = resources.getString(R.string.activity_calcreate_server_deleted);
		this.ownerText = resources.getString(R.string.list_item_calendar_owner, accountName);
		this.readOnlyText = resources.getString(R.string.list_item_calendar_read_only);
		this.readWriteText = resources.getString(R.string.list_item_calendar_read_write);
	}

	/**
	 * Content binding sits inside a try, so a failing item is logged and left partly bound, but
	 * the header and checkbox below are still set for every row.
	 */
	@Override
	public void bindViewWithSection(final ConnectionWrapper item, final int position, final CalDavViewHolder holder,
			final boolean showHeader) {
		try {
			holder.displayNameView.setText(item.getInfo().getDisplayName());

			// Own calendars show only the owner line; shared ones append the shared-with line,
			// using "-" when there is no mail address.
			if (!item.getInfo().isShared()) {
				holder.subtextView.setText(HtmlText.fromHtml(this.ownerText));
			} else {
				String mailTo = "-";
				if (!TextUtils.isEmpty(item.getInfo().getMailTo())) {
					mailTo = item.getInfo().getMailTo();
				}

				String html = this.ownerText + " "
						+ holder.colorView.getResources().getString(R.string.list_item_calendar_shared, mailTo);
				holder.subtextView.setText(HtmlText.fromHtml(html));
			}

			// The text reflects the locally chosen mode, but only the remote level decides whether
			// the user may change it: for example, remote write plus local forced read-only shows
			// an underlined, clickable read-only label.
			String readLevel = item.getInfo().getAccessMode().getCanWrite() ? this.readWriteText
					: this.readOnlyText;

			if (item.getRemoteAccessLevel().getCanWrite()) {
				holder.subtext2View.setOnClickListener(this.checkClickListener);
				readLevel = "<u>" + readLevel + "</u>";
			} else {
				holder.subtext2View.setOnClickListener(null);
			}

			holder.subtext2View.setText(HtmlText.fromHtml(readLevel));
			// AccessModeClickListener reads this tag to find the calendar it must change.
			holder.subtext2View.setTag(item.getInfo());
			// An empty colour or one that Color.parseColor rejects leaves the swatch invisible
			// rather than showing a stale colour from a recycled view.
			if (!TextUtils.isEmpty(item.getInfo().getColor())) {
				try {
					holder.colorView.setBackgroundColor(Color.parseColor(item.getInfo().getColor()));
					holder.colorView.setVisibility(View.VISIBLE);
				} catch (final Exception e) {
					holder.colorView.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.colorView.setVisibility(View.INVISIBLE);
			}
		} catch (final Exception e) {
			CalDavCalendarAdapter.log.error("Failed printing caldavadapter.", e);
		}

		holder.headerView.setVisibility(showHeader ? View.VISIBLE : View.GONE);
		holder.headerSeparatorView.setVisibility(showHeader ? View.VISIBLE : View.GONE);

		if (showHeader) {
			holder.headerView.setText(sectionNameOf(item));
		}

		// onClick follows this chain: root tag gives the checkbox, and the checkbox tag gives the
		// wrapper.
		holder.rootView.setTag(holder.checkBox);
		holder.checkBox.setTag(item);
		holder.checkBox.setChecked(this.selectedConnections.contains(item));
	}

	@Override
	public CalDavViewHolder createViewHolder() {
		return new CalDavViewHolder();
	}

	/**
	 * Invalid wrappers are grouped as deleted on the server before the connection state is
	 * checked, so an invalid connected wrapper still lands in the deleted section.
	 */
	@Override
	protected String sectionNameOf(final ConnectionWrapper item) {
		if (!item.isValid()) {
			return this.serverDeletedText;
		}
		return item.isConnected() ? this.connectedText : this.notConnectedText;
	}

	/**
	 * Returns the adapter's own set, so row taps made later are visible to the caller.
	 */
	public Set<ConnectionWrapper> getSelectedConnections() {
		return this.selectedConnections;
	}

	@Override
	public void initViewHolder(final View convertView, final CalDavViewHolder holder) {
		holder.rootView = convertView.findViewById(R.id.list_item_caldavcalendar_root);
		holder.displayNameView = (TextView) convertView.findViewById(R.id.list_item_caldavcalendar_displayname);
		holder.subtextView = (TextView) convertView.findViewById(R.id.list_item_caldavcalendar_subtext);
		holder.subtext2View = (TextView) convertView.findViewById(R.id.list_item_caldavcalendar_subtext2);
		holder.colorView = convertView.findViewById(R.id.list_item_caldavcalendar_color);
		holder.headerView = (TextView) convertView.findViewById(R.id.list_item_caldavcalendar_header);
		holder.headerSeparatorView = convertView.findViewById(R.id.list_item_caldavcalendar_header_separator);
		holder.checkBox = (CheckBox) convertView.findViewById(R.id.list_item_caldavcalendar_checked);

		holder.rootView.setOnClickListener(this);
	}

	/**
	 * The checkbox is flipped first and its new state decides between add and remove, so the set
	 * always matches what the row shows.
	 */
	@Override
	public void onClick(final View v) {
		final CheckBox checkBox = (CheckBox) v.getTag();
		final ConnectionWrapper connectionWrapper = (ConnectionWrapper) checkBox.getTag();

		checkBox.setChecked(!checkBox.isChecked());

		if (checkBox.isChecked()) {
			this.selectedConnections.add(connectionWrapper);
		} else {
			this.selectedConnections.remove(connectionWrapper);
		}
	}

	/**
	 * Any earlier selection is discarded; the new one starts with exactly the connected wrappers.
	 */
	@Override
	public void setItems(final List<ConnectionWrapper> items) {
		this.selectedConnections = new HashSet<ConnectionWrapper>();
		for (final ConnectionWrapper wrapper : items) {
			if (wrapper.isConnected()) {
				this.selectedConnections.add(wrapper);
			}
		}

		super.setItems(items);
	}

	class CalDavViewHolder {
		private View rootView;
		private TextView displayNameView;
		private TextView subtextView;
		private TextView subtext2View;
		private View colorView;
		private TextView headerView;
		private View headerSeparatorView;
		private CheckBox checkBox;
	}

}
