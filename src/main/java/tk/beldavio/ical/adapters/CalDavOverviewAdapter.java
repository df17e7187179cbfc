/*
 * Lists calendar sync jobs under section headers that describe each account: its title, server
 * host and auto-sync interval. Rows show the calendar name, its access mode, the time of the last
 * finished job with a status colour, and a progress view. The progress view appears while hide has
 * registered the calendar's chapter key under the job's name, until unhide clears it. Edit and
 * delete taps, including taps on the header, go through ClickDebouncer-guarded listeners that hand
 * the tagged job to the OverviewActionListener given to the constructor.
 */
package tk.beldavio.ical.adapters;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import tk.beldavio.android.deprecatedutils.views.adapters.SectionAdapter;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.caldav.CalendarJobInfo;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.icalimportexport.R;

public class CalDavOverviewAdapter extends SectionAdapter<CalendarJobInfo, CalDavOverviewAdapter.OverviewViewHolder> {

	public interface OverviewActionListener {
		void onEdit(CalendarJobInfo job);

		void onDelete(CalendarJobInfo job);
	}

	/**
	 * Package-visible because ConnectionEditClickListener and ConnectionDeleteClickListener call
	 * it directly.
	 */
	OverviewActionListener actionListener;
	private Resources resources;

	private View.OnClickListener editClickListener = new ConnectionEditClickListener(this);
	private View.OnClickListener deleteClickListener = new ConnectionDeleteClickListener(this);

	/**
	 * Keyed by job name; each value holds the chapter keys of calendars currently showing
	 * progress. An empty set marks the account without marking any calendar.
	 */
	private Map<String, Set<String>> hiddenCalendarsByAccount = new HashMap<String, Set<String>>();

	public CalDavOverviewAdapter(final OverviewActionListener actionListener, final Resources resources) {
		super(R.layout.list_item_caldavoverview);
		this.actionListener = actionListener;
		this.resources = resources;
	}

	/**
	 * Any failure here, such as a section index out of range, leaves the header text unchanged.
	 */
	@Override
	public void bindSectionHeader(final View view, final int section, final int childPosition) {
		try {
			Object sectionName = getSections()[section];

			TextView viewById = (TextView) view.findViewById(R.id.list_item_accountcalendargroup_header_text);
			viewById.setText(HtmlText.fromHtml(sectionName.toString()));
		} catch (Exception ex) {
			// the header keeps its previous text if the section cannot be resolved
		}
	}

	@Override
	public void bindViewWithSection(final CalendarJobInfo job, final int childPosition, final OverviewViewHolder holder,
			final boolean showHeader) {

		// The edit and delete listeners read the job back from these tags, so every bound view
		// must be tagged again on each bind.
		holder.editView.setTag(job);
		holder.deleteView.setTag(job);
		holder.headerView.setTag(job);

		if (showHeader) {
			holder.headerView.setVisibility(View.VISIBLE);
			holder.headerTextView.setText(HtmlText.fromHtml(getSections()[getSectionForPosition(childPosition)].toString()));
		} else {
			holder.headerView.setVisibility(View.GONE);
		}

		final CalendarInfo calendarInfo = job.getCalendarInfo();

		// Builds the row title from the display name and the read-write or read-only label of the
		// local access mode.
		String text = this.resources.getString(
				R.string.activity_one_caldav_title,
				calendarInfo.getDisplayName(),
				this.resources.getString(calendarInfo.getAccessMode().getCanWrite() ? R.string.list_item_calendar_read_write
						: R.string.list_item_calendar_read_only));

		holder.textView.setText(HtmlText.fromHtml(text));

		// Stays "-" and hides the status indicator when the entry has no job yet.
		String lastSyncDate = "-";
		if (job.getJob() != null) {
			lastSyncDate = Constants.dateTimeFormat.format(new Date(job.getJob().getFinishedAt()));
			holder.indicatorView.setBackgroundResource(job.getJob().getStatusColor());
			holder.indicatorView.setVisibility(View.VISIBLE);
		} else {
			holder.indicatorView.setVisibility(View.GONE);
		}

		holder.lastSyncView.setText(HtmlText.fromHtml(this.resources.getString(R.string.activity_caldavoverview_lastsync, lastSyncDate)));

		// Matching uses Broadcaster.chapterKey of the full URI, so hide and unhide must be called
		// with keys in that same form.
		final Set<String> hiddenCalendarUris = this.hiddenCalendarsByAccount.get(job.getName());

		if (hiddenCalendarUris != null && hiddenCalendarUris.contains(Broadcaster.chapterKey(calendarInfo.getFullUri()))) {
			holder.progressView.setVisibility(View.VISIBLE);
		} else {
			holder.progressView.setVisibility(View.GONE);
		}
	}

	/**
	 * A first call for a name creates an empty entry; with a null uri it redraws once and stops
	 * there. Otherwise the list redraws only when the uri is new to the set. For example, calling
	 * hide("a", null) twice redraws only on the first call.
	 */
	public void hide(final String name, final String uri) {
		Set<String> hiddenCalendarUris = this.hiddenCalendarsByAccount.get(name);

		if (hiddenCalendarUris == null) {
			hiddenCalendarUris = new HashSet<String>();
			this.hiddenCalendarsByAccount.put(name, hiddenCalendarUris);
			if (uri == null) {
				notifyDataSetChanged();
				return;
			}
		}

		if (uri != null && hiddenCalendarUris.add(uri)) {
			notifyDataSetChanged();
		}
	}

	@Override
	public void initViewHolder(final View convertView, final OverviewViewHolder holder) {
		holder.headerView = convertView.findViewById(R.id.list_item_accountcalendargroup_header);
		holder.headerTextView = (TextView) convertView.findViewById(R.id.list_item_accountcalendargroup_header_text);
		holder.editView = convertView.findViewById(R.id.list_item_accountcalendargroup_header_edit);
		holder.deleteView = convertView.findViewById(R.id.list_item_accountcalendargroup_header_delete);
		holder.textView = (TextView) convertView.findViewById(R.id.list_item_caldavoverview_text);
		holder.lastSyncView = (TextView) convertView.findViewById(R.id.list_item_caldavoverview_lastsync);
		holder.indicatorView = convertView.findViewById(R.id.list_item_caldavoverview_indicator);
		holder.progressView = convertView.findViewById(R.id.list_item_caldavoverview_progress);

		holder.editView.setOnClickListener(this.editClickListener);
		holder.deleteView.setOnClickListener(this.deleteClickListener);
		holder.headerView.setOnClickListener(this.editClickListener);
	}

	/**
	 * A null uri drops the whole entry for the account; otherwise one key is removed. The list
	 * always redraws, even when nothing changed.
	 */
	public void unhide(final String name, final String uri) {
		Set<String> hiddenCalendarUris = this.hiddenCalendarsByAccount.get(name);

		if (uri == null) {
			this.hiddenCalendarsByAccount.remove(name);
		} else if (hiddenCalendarUris != null) {
			hiddenCalendarUris.remove(uri);
		}

		notifyDataSetChanged();
	}

	@Override
	public OverviewViewHolder createViewHolder() {
		return new OverviewViewHolder();
	}

	/**
	 * An interval of 0 means the default of two hours. A whole number of hours is shown in hours,
	 * anything else in truncated minutes: 7,200,000 ms becomes 2 hours and 5,400,000 ms becomes 90
	 * minutes.
	 */
	@Override
	protected CharSequence sectionNameOf(final CalendarJobInfo item) {
		final CalendarInfo info = item.getCalendarInfo();

		String autoSyncText;

		if (item.isEnabled()) {
			long timespanInMs = item.getTimestamp();

			if (timespanInMs == 0) {
				timespanInMs = 2 * 60 * 60 * 1000; // default is 2h
			}
			long timespanInSeconds = timespanInMs / 1000;
			String timespanText;
			if (timespanInSeconds % 3600 == 0) {
				int hours = (int) timespanInSeconds / 3600;
				timespanText = this.resources.getString(R.string.activity_caldavoverview_hours, hours);
			} else {
				int minutes = (int) timespanInSeconds / 60;
				timespanText = this.resources.getString(R.string.activity_caldavoverview_minute, minutes);
			}

			autoSyncText = this.resources.getString(R.string.activity_caldavoverview_header_autoactive, timespanText);
		} else {
			autoSyncText = this.resources.getString(R.string.activity_caldavoverview_header_autoinactive);
		}
		String url = info.getServerUrl() == null ? "invaliduri" : info.getServerUrl().replaceAll("http.*?//", "")
				.replaceAll("/$", "");
		// Falls back to the username when the job has no title.
		String title = TextUtils.isEmpty(item.getTitle()) ? info.getUsername() : item.getTitle();
		return this.resources.getString(R.string.activity_caldavoverview_header, title, url, autoSyncText);
	}

	class OverviewViewHolder {
		private View headerView;
		private TextView headerTextView;
		private View editView;
		private View deleteView;
		private TextView textView;
		private TextView lastSyncView;
		private View indicatorView;
		private View progressView;
	}

}
