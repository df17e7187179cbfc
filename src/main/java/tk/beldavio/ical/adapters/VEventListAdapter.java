/*
 * Lists calendar events with their details, moved occurrences and attendee and alarm counts, plus
 * a checkbox per row when rows are selectable. Selection lives in four lists: selectedEvents holds
 * the checked top-level events plus the child events kept under their hash, selectedItems holds
 * only the checked top-level events, allEvents holds every top-level event, and savedSelection
 * holds the initial full selection. setItems selects everything, while checkbox changes,
 * clearSelection and restoreSelection edit the lists. Each change is reported to the
 * SelectionListener together with the three live lists.
 */
package tk.beldavio.ical.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;

import app.util.ViewUtils;
import tk.beldavio.ical.model.models.prettyprint.EventPrettyPrinter;
import tk.beldavio.ical.model.models.prettyprint.EventPrinterTable;
import tk.beldavio.ical.model.models.prettyprint.PrettyPrinter;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.icalimportexport.R;

public class VEventListAdapter extends
		ChildAwareAdapter<VEvent, VEventListAdapter.VEventViewHolder> implements CompoundButton.OnCheckedChangeListener,
																				 View.OnClickListener {

	private SelectionListener selectionListener;

	private List<VEvent> selectedEvents = new ArrayList<>();

	private List<VEvent> selectedItems = new ArrayList<>();

	private List<VEvent> savedSelection = new ArrayList<>();

	private List<VEvent> allEvents = new ArrayList<>();

	private boolean selectable;

	/**
	 * Passed to the formatters; 0 makes the title selectable on API 11 and up.
	 */
	private int listMode;

	public class VEventViewHolder {

		protected TextView titleView;

		protected TextView alarmsView;

		protected TextView attendeesView;

		private View container;

		private CheckBox checkBox;

	}

	public interface SelectionListener {

		/**
		 * Receives the adapter's own lists rather than copies, so their contents change with later
		 * selections.
		 */
		void onSelectionChanged(List<VEvent> selectedEvents,
				List<VEvent> selectedItems,
				List<VEvent> allEvents);
	}

	public VEventListAdapter(Multimap<Integer, VEvent> items,
			boolean selectable,
			SelectionListener selectionListener) {
		this(items, 50, selectable, selectionListener);
	}

	public VEventListAdapter(Multimap<Integer, VEvent> items, int listMode, boolean selectable, SelectionListener selectionListener) {
		super(items, R.layout.list_item_vevent, true);
		this.listMode = listMode;
		this.selectable = selectable;
		this.selectionListener = selectionListener;
	}

	/**
	 * Hashes every entry of selectedEvents in list order, children included; an empty selection
	 * gives an empty array.
	 */
	public int[] getSelectedIds() {
		int[] ids = new int[selectedEvents.size()];
		int count = 0;
		for (VEvent event : selectedEvents) {
			ids[count++] = EventTools.eventHashCode(event);
		}
		return ids;
	}

	@Override
	public VEventViewHolder createViewHolder() {
		return new VEventViewHolder();
	}

	/**
	 * This is the same hash that setItems and onCheckedChanged use to find an event's children, so
	 * the lookups match the keys.
	 */
	@Override
	protected int computeHash(VEvent obj) {
		return EventTools.eventHashCode(obj);
	}

	@Override
	public void setItems(List<VEvent> items) {
		super.setItems(items);
		// Everything starts out selected. These lists are cleared and refilled on each call.
		if (selectable) {
			selectedEvents.clear();
			selectedItems.clear();
			allEvents.clear();
			savedSelection.clear();
			// first select everything
			selectedEvents.addAll(items);
			selectedItems.addAll(items);
			allEvents.addAll(items);

			// also select all children
			List<VEvent> childSectionSelections = new ArrayList<>();
			// Children are looked up only for the top-level events. They go into selectedEvents
			// but not into selectedItems.
			for (VEvent event : selectedEvents) {

				int hash = EventTools.eventHashCode(event);
				if (hasKey(hash)) {
					for (VEvent child : getItems(hash)) {
						childSectionSelections.add(child);
					}
				}
			}

			if (childSectionSelections.size() > 0) {
				selectedEvents.addAll(childSectionSelections);
			}

			// save the selection for later
			savedSelection.addAll(selectedEvents);
		}
	}

	/**
	 * Empties the two checked lists but keeps allEvents and savedSelection. notifyDataSetChanged
	 * then reports the empty selection and redraws the checkboxes.
	 */
	public void clearSelection() {
		selectedEvents.clear();
		selectedItems.clear();
		notifyDataSetChanged();
	}

	/**
	 * Returns to the state that setItems produced, with every event and its children checked.
	 */
	public void restoreSelection() {
		selectedEvents.clear();
		selectedItems.clear();
		selectedEvents.addAll(savedSelection);
		selectedItems.addAll(allEvents);
		notifyDataSetChanged();
	}

	/**
	 * When rows are selectable, every refresh also reports the current selection, and the listener
	 * is needed only in that case.
	 */
	@Override
	public void notifyDataSetChanged() {
		if (selectable) {
			selectionListener.onSelectionChanged(selectedEvents, selectedItems, allEvents);
		}
		super.notifyDataSetChanged();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag is the event set in bindViewWithSection.
		VEvent event = (VEvent) buttonView.getTag();
		int hash = EventTools.eventHashCode(event);

		// stays null if this event has no child events
		Collection<VEvent> dateList = null;
		if (hasKey(hash)) {
			// the child events are selected/deselected together with this event
			dateList = getItems(hash);
		}
		// The identity check keeps a repeated check event from adding the same event twice.
		if (isChecked && !ViewUtils.containsByIdentity(selectedEvents, event)) {
			selectedEvents.add(event);
			selectedItems.add(event);
			if (dateList != null) {
				for (VEvent e : dateList) {
					selectedEvents.add(e);
				}
			}
		} else if (!isChecked) {
			ViewUtils.removeByIdentity(event, selectedEvents);
			ViewUtils.removeByIdentity(event, selectedItems);
			if (dateList != null) {
				for (VEvent e : dateList) {
					ViewUtils.removeByIdentity(e, selectedEvents);
				}
			}
		}
		// Reports directly instead of going through notifyDataSetChanged, so the list is not
		// redrawn while a checkbox is changing.
		selectionListener.onSelectionChanged(selectedEvents, selectedItems, allEvents);
	}

	@Override
	public void initViewHolder(View v, VEventViewHolder holder) {
		initFormatters(v.getContext());

		holder.titleView = (TextView) v.findViewById(R.id.list_item_vevent_vevent);
		holder.alarmsView = (TextView) v.findViewById(R.id.list_item_vevent_alarms);
		holder.attendeesView = (TextView) v.findViewById(R.id.list_item_vevent_attendees);
		holder.checkBox = (CheckBox) v.findViewById(R.id.list_item_vevent_checkbox);
		holder.container = v.findViewById(R.id.list_item_vevent_container);
		// A click on the container toggles the checkbox, whose listener then updates the
		// selection. Without selection the checkbox is hidden.
		if (selectable) {
			holder.checkBox.setOnCheckedChangeListener(this);
			holder.container.setOnClickListener(this);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}

		if (Build.VERSION.SDK_INT >= 11 && listMode == 0) {
			holder.titleView.setTextIsSelectable(true);
		}
	}

	@Override
	public void bindViewWithSection(VEvent item, int position, VEventViewHolder holder, boolean isSectionblock) {
		bindDetails(position, item, holder);
		bindAttendeeCount(item, holder);
		bindAlarmCount(item, holder);
		if (selectable) {
			holder.checkBox.setTag(item);
			// The listener is detached while the checkbox takes its stored state, so binding a
			// reused row does not count as a user change.
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(ViewUtils.containsByIdentity(selectedEvents, item));
			holder.checkBox.setOnCheckedChangeListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		// a click on the container should check/uncheck the checkbox
		VEventViewHolder holder = (VEventViewHolder) view.getTag();
		holder.checkBox.setChecked(!holder.checkBox.isChecked());
	}

	/**
	 * Details come from the event formatter. Moved occurrences are appended only when this row's
	 * hash holds a non-empty collection.
	 */
	private void bindDetails(int position, VEvent event, VEventViewHolder holder) {

		StringBuilder sb = new StringBuilder();
		eventFormatter.appendEventProperties(sb, event);

		int hash = getHash(position, event);
		if (hasKey(hash)) {
			Collection<VEvent> moved = getItems(hash);
			if (moved != null && moved.size() > 0) {
				appendMovedEvents(moved, sb);
			}
		}

		holder.titleView.setText(HtmlText.fromHtml(sb.toString()));
	}

	protected EventPrettyPrinter eventFormatter;

	protected EventPrinterTable dateFormatter;

	protected Resources resources;

	/**
	 * Writes each moved event as its recurrence id time, an arrow, its start and an optional end.
	 * An entry that throws is cut back to the length it had before, and the counter is restored.
	 */
	private void appendMovedEvents(Collection<VEvent> moved, StringBuilder sb) {

		sb.append("<br><b>");
		sb.append(resources.getString(R.string.pretty_print_event_moved));
		sb.append("</b> ");

		int count = 0;
		for (VEvent event : moved) {
			int lengthBefore = sb.length();
			int countBefore = count;
			try {
				if (count++ > 0) {
					sb.append(", ");
				}
				count++;
				sb.append(PrettyPrinter.formatDate(EventTools.getPropertyMillis(event.getRecurrenceId())));
				sb.append("&#8594;");
				sb.append(PrettyPrinter.formatDate(EventTools.getPropertyMillis(event.getStartDate())));

				if (event.getEndDate() != null) {
					sb.append("-");
					sb.append(PrettyPrinter.formatDate(EventTools.getPropertyMillis(event.getEndDate())));
				}
			} catch (Exception e) {
				// entries that cannot be formatted are skipped
				sb.setLength(lengthBefore);
				count = countBefore;
			}
		}
	}

	/**
	 * Shows the number of ATTENDEE properties and hides the view when there are none.
	 */
	private void bindAttendeeCount(VEvent event, VEventViewHolder holder) {
		ArrayList<Property> attendees = event.getProperties(Property.ATTENDEE);

		if (attendees != null && attendees.size() > 0) {
			holder.attendeesView.setText(Integer.toString(attendees.size()));
			holder.attendeesView.setVisibility(View.VISIBLE);
		} else {
			holder.attendeesView.setVisibility(View.GONE);
		}
	}

	private void bindAlarmCount(VEvent event, VEventViewHolder holder) {
		if (event.getAlarms() != null && event.getAlarms().size() > 0) {
			holder.alarmsView.setText(Integer.toString(event.getAlarms()
														   .size()));
			holder.alarmsView.setVisibility(View.VISIBLE);
		} else {
			holder.alarmsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on every initViewHolder but creates resources and formatters only once, from the first
	 * view's context. bindDetails and appendMovedEvents depend on them.
	 */
	private void initFormatters(Context context) {
		if (dateFormatter != null) {
			return;
		}
		resources = context.getResources();
		dateFormatter = new EventPrinterTable(listMode, context.getResources());
		eventFormatter = new EventPrettyPrinter(listMode, context.getResources());
	}

}
