/*
 * Shows device calendars grouped by account, with a star to mark favourites. setItems sorts with
 * CalendarComparator, then moves the favourites to the front in the order saved in Preferences.
 * Tapping a star updates the in-memory favourites, saves their ids and calls setItems again on the
 * stored list. That call reloads the favourites from the saved ids, so what is saved decides the
 * order shown. Section headers name the account type (local, CalDAV or the raw type) and the
 * account name.
 */
package tk.beldavio.ical.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tk.beldavio.android.deprecatedutils.views.adapters.SectionAdapter;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.icalimportexport.R;

/**
 * Adapter for display of a list of {@link AndroidCalendar}s.
 */
@SuppressLint("DefaultLocale")
public class CalendarListAdapter extends SectionAdapter<AndroidCalendar, CalendarListAdapter.CalendarViewHolder> implements View.OnClickListener {
	/**
	 * The list last given to setItems, kept so that onClick can rebuild the ordering after a
	 * favourite changes.
	 */
	private List<AndroidCalendar> calendars;

	/**
	 * Lower-case type names treated as local, both here and in CalendarComparator; the third entry
	 * comes from a resource.
	 */
	Set<String> localAccountNames = new HashSet<String>();
	private Preferences model;
	/**
	 * Favourites in display order; replaced on every setItems from the saved ids.
	 */
	private List<AndroidCalendar> selectedCalendars = new ArrayList<AndroidCalendar>();

	private CharSequence accountTypeLabel;
	private String localLabel;

	/**
	 * Both constructors set the preference model, and setItems and saving favorites both read it.
	 */
	public CalendarListAdapter(final Context context) {
		this(context, false);
	}

	/**
	 * The preference store is read in setItems and written in saveSelection, so it is set here
	 * before either can run.
	 */
	public CalendarListAdapter(final Context context, final boolean asSpinner) {
		super(R.layout.list_item_calendar, asSpinner);
		this.model = PreferenceStore.getInstance(context);

		this.accountTypeLabel = HtmlText.fromHtml(context.getString(R.string.list_item_calendar_account_type));
		this.localLabel = context.getString(R.string.account_local);

		this.localAccountNames.add("local");
		this.localAccountNames.add("lokal");
		this.localAccountNames.add(context.getString(R.string.account_type_local));
	}

	/**
	 * Local types map to the localised label, and the app's own CalDAV account type maps to
	 * "CalDAV"; any other type is shown as it is.
	 */
	private String getAccountLabel(final AndroidCalendar calendar) {
		if (this.localAccountNames.contains(calendar.getAccountType().toLowerCase())) {
			return this.localLabel;
		} else if (TextUtils.equals("tk.beldavio.icalimportexport.free", calendar.getAccountType())) {
			return "CalDAV";
		} else {
			return calendar.getAccountType();
		}
	}

	/**
	 * The HeaderHolder is cached in the view's tag, so views are looked up only the first time a
	 * header view is bound.
	 */
	@Override
	public void bindSectionHeader(final View view, final int groupPosition, final int childPosition) {
		final AndroidCalendar item = itemAt(childPosition);
		HeaderHolder holder = (HeaderHolder) view.getTag();

		if (holder == null) {
			holder = new HeaderHolder();
			holder.headerView = view.findViewById(R.id.list_item_calendar_header);
			holder.accountTypeView = (TextView) view.findViewById(R.id.list_item_calendar_header_accounttype);
			holder.accountNameView = (TextView) view.findViewById(R.id.list_item_calendar_header_accountname);

			view.setTag(holder);
		}
		holder.accountTypeView.setText(this.accountTypeLabel + " " + getAccountLabel(item));
		holder.accountNameView.setText(item.getAccountName());
	}

	@Override
	public void bindViewWithSection(final AndroidCalendar item, final int childPosition, final CalendarViewHolder holder, final boolean showHeader) {
		Resources res = holder.ownerView.getResources();

		holder.displayNameView.setText(item.getDisplayName());
		holder.ownerView.setText(HtmlText.fromHtml(res.getString(R.string.list_item_calendar_owner, item.getOwnerAccount())));

		String accessLevelString = res.getString(R.string.list_item_calendar_access_level, res.getString(item.getAccessLevel().getLabelResource()));
		holder.entriesCountView.setText(HtmlText.fromHtml(accessLevelString + "<br>" + res.getString(R.string.list_item_calendar_entries, item.getEventCount())));
		holder.colorView.setBackgroundColor(item.getColor());
		holder.headerHolder.headerView.setVisibility(showHeader ? View.VISIBLE : View.GONE);
		holder.headerHolder.accountTypeView.setText(this.accountTypeLabel + " " + getAccountLabel(item));
		holder.headerHolder.accountNameView.setText(item.getAccountName());
		// The star state comes from list membership, which uses the calendar's equals.
		holder.favoriteView.setSelected(selectedCalendars.contains(item));
		holder.favoriteView.setTag(item);

	}

	@Override
	public void initViewHolder(final View convertView, final CalendarViewHolder holder) {
		holder.displayNameView = (TextView) convertView.findViewById(R.id.list_item_calendar_displayname);
		holder.ownerView = (TextView) convertView.findViewById(R.id.list_item_calendar_owner);
		holder.entriesCountView = (TextView) convertView.findViewById(R.id.list_item_calendar_entriescount);
		holder.colorView = convertView.findViewById(R.id.list_item_calendar_color);
		holder.headerHolder = new HeaderHolder();
		holder.headerHolder.headerView = convertView.findViewById(R.id.list_item_calendar_header);
		holder.headerHolder.accountTypeView = (TextView) convertView.findViewById(R.id.list_item_calendar_header_accounttype);
		holder.headerHolder.accountNameView = (TextView) convertView.findViewById(R.id.list_item_calendar_header_accountname);
		holder.favoriteView = (ImageView) convertView.findViewById(R.id.list_item_calendar_favorite);
		holder.favoriteView.setOnClickListener(this);
	}

	/**
	 * Ids are stored in the current favourite order, which sortSelectedFirst replays to order the
	 * front of the list.
	 */
	private void saveSelection() {
		List<Long> ids = new ArrayList<Long>();
		for (AndroidCalendar calendar : this.selectedCalendars) {
			ids.add(calendar.getId());
		}
		this.model.setCalendarIds(ids);
	}

	/**
	 * Label and account name are joined without a separator to form the grouping key, so rows
	 * sharing both fall into one section.
	 */
	@Override
	protected String sectionNameOf(final AndroidCalendar item) {
		return getAccountLabel(item) + item.getAccountName();
	}

	/**
	 * The favourites are moved to the front after sorting, so they keep their saved order rather
	 * than the comparator's order.
	 */
	@Override
	public void setItems(final List<AndroidCalendar> items) {
		if (items != null) {
			Collections.sort(items, new CalendarComparator(this));
		}

		sortSelectedFirst(items);

		this.calendars = items;
		super.setSortedItems(items);
	}

	/**
	 * For each saved id in order, the first calendar with that id becomes a favourite, and ids
	 * with no match are skipped. For example, ids [7, 3] with the sorted list [3, 5, 7] give
	 * favourites [7, 3] and the list [7, 3, 5].
	 */
	private void sortSelectedFirst(final List<AndroidCalendar> items) {
		final List<Long> ids = this.model.getCalendarIds();

		this.selectedCalendars = new ArrayList<AndroidCalendar>();
		if (ids.isEmpty()) {
			return;
		}

		for (Long id : ids) {
			for (AndroidCalendar calendar : items) {
				if (calendar.getId() == id) {
					this.selectedCalendars.add(calendar);
					break;
				}
			}
		}
		for (AndroidCalendar calendar : this.selectedCalendars) {
			items.remove(calendar);
		}

		items.addAll(0, this.selectedCalendars);
	}

	@Override
	public CalendarViewHolder createViewHolder() {
		return new CalendarViewHolder();
	}

	/**
	 * Toggles the tapped star. A new favourite is inserted at the position of the first favourite
	 * from the same account, or at the front if there is none. For example, with [A1, B1] and B2
	 * from account b, i is 1, giving [A1, B2, B1]. Nothing is saved when the state does not
	 * actually change.
	 */
	@Override
	public void onClick(final View v) {
		final AndroidCalendar item = (AndroidCalendar) v.getTag();

		boolean selected = v.isSelected();

		v.setSelected(!selected);

		if (v.isSelected()) {
			if (!selectedCalendars.contains(item)) {
				boolean exists = false;

				// insert next to a favorite of the same account, otherwise at the front
				int i = 0;
				for (AndroidCalendar alreadyPresent : selectedCalendars) {
					if (TextUtils.equals(alreadyPresent.getAccountName(), item.getAccountName())) {
						exists = true;
						break;
					}
					i++;
				}
				selectedCalendars.add(exists ? i : 0, item);
				saveSelection();
			}
		} else {
			if (selectedCalendars.remove(item)) {
				saveSelection();
			}
		}

		// Re-running setItems on the stored list reloads the favourites from the ids just saved
		// and reorders the rows at once.
		setItems(calendars);
	}

	class CalendarViewHolder {
		private TextView displayNameView;
		private TextView ownerView;
		private TextView entriesCountView;
		private View colorView;
		private HeaderHolder headerHolder;

		private ImageView favoriteView;
	}

	private class HeaderHolder {
		private View headerView;
		private TextView accountTypeView;
		private TextView accountNameView;
	}
}
