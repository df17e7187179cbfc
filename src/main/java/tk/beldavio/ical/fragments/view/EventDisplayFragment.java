/*
 * Shows either parsed calendar events or per-event processing status objects in a ListView,
 * optionally with selection or filtering. Input comes from static fields set through
 * setStatusObjects or setComponentList, or from a cached CountingProcessListener when a Job
 * argument is given. onViewCreated reads the arguments and wires the buttons, then starts
 * EventLoadTask, which merges the items with EventMerger and builds the adapter plus, for status
 * objects, one filter item per state or operation found. The filter dialog edits a copy of
 * selectedFilters; confirming adopts the copy and runs FilterTask, which refilters the merged list
 * through FilterPredicate. onDestroy clears all static state.
 */
package tk.beldavio.ical.fragments.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.android.deprecatedutils.views.adapters.ItemListAdapter;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.TransparentEventDisplayActivity;
import tk.beldavio.ical.adapters.ChildAwareAdapter;
import tk.beldavio.ical.adapters.StatusListAdapter;
import tk.beldavio.ical.adapters.VEventListAdapter;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener.OPERATION;
import tk.beldavio.ical.processor.ProcessListener.STATE;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.EventMerger;
import tk.beldavio.icalimportexport.R;

/**
 * Shows a list of events or of processing status objects, optionally filterable.
 */
public class EventDisplayFragment extends BaseCalendarFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener, VEventListAdapter.SelectionListener {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.EventDisplayActivity");

	/**
	 * Input arrives through these static fields, shared by all instances. onDestroy() nulls them, so they
	 * must be set again before each display.
	 */
	private static ComponentList componentList;
	/**
	 * When this is non-null after loading, EventLoadTask uses it and ignores componentList.
	 */
	private static List<StatusObject<VEvent>> statusObjects;

	/**
	 * Grouped events from mergeRecurrences, given to every VEventListAdapter built here, including
	 * the single-event detail dialog.
	 */
	private static Multimap<Integer, VEvent> eventsById;

	// Filter objects
	private static Multimap<Integer, StatusObject<VEvent>> statusObjectsById;
	/**
	 * Holds the complete merged status list; FilterTask always filters this list, so each filter
	 * run starts from all items rather than from what is currently shown. Package-visible because
	 * FilterDialogClickListener passes it on.
	 */
	static List<StatusObject<VEvent>> filteredStatusObjects;
	/**
	 * Merged event list set as the adapter's items in the component-list path.
	 */
	private static List<VEvent> filteredEvents;

	/**
	 * Package-visible so the click listener classes can reach its adapter.
	 */
	ListView listView;

	private Job job;
	/**
	 * Read from "extraFilterable"; true enables the select, deselect and continue buttons, false
	 * enables detail dialogs on item click.
	 */
	private boolean filterable;

	private View filterButton;
	/**
	 * Parallel to selectedFilters: index i of selectedFilters says whether filterItems[i] is
	 * active. Both stay null unless EventLoadTask built status objects.
	 */
	FilterItem[] filterItems;
	boolean[] selectedFilters;
	/**
	 * Holds only the detail dialog from showDetailDialog; error dialogs are not kept here.
	 */
	private Dialog dialog;

	/**
	 * Uses getArguments() when it is non-null, otherwise the extras of getActivity()'s intent. Returns null when
	 * neither exists.
	 */
	private Bundle getArgumentsBundle() {
		if (getArguments() != null) {
			return getArguments();
		} else {
			Intent intent = getActivity().getIntent();
			if (intent != null) {
				if (intent.getExtras() != null) {
					return intent.getExtras();
				}
			}
		}
		return null;
	}

	/**
	 * Reached only from the filter button and menu entry, which are shown only once filterItems
	 * has more than one item, so both arrays are set by then.
	 */
	final void showFilterDialog() {

		// create instance of copy (values are not adopted if canceled).
		boolean[] selectedFiltersCopy = new boolean[this.selectedFilters.length];
		for (int i = 0; i < this.selectedFilters.length; i++) {
			selectedFiltersCopy[i] = this.selectedFilters[i];
		}

		// The listener receives the copy, so dialog edits reach the fragment only when it adopts
		// the copy on confirmation.
		DialogFactory.showFilterDialog(getContext(), this.filterItems, this.selectedFilters, selectedFiltersCopy,
				new FilterDialogClickListener(this, selectedFiltersCopy));
	}

	/**
	 * Stored as a boxed Boolean; onViewCreated reads it back with getBoolean, defaulting to false.
	 */
	public static Bundle createScheduleArguments(final boolean filterable) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("extraFilterable", filterable);
		return bundle;
	}

	/**
	 * When a job is present, EventLoadTask loads the status objects from that job's cache instead
	 * of relying only on setStatusObjects.
	 */
	public static Bundle createJobArguments(final Job job) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("extraJob", job);
		return bundle;
	}

	@Override
	public void onDestroy() {
		// Dismissed first so the detail dialog does not outlive the fragment's window.
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
		super.onDestroy();

		// Cache must be reset when not needed anymore!
		filteredStatusObjects = null;
		filteredEvents = null;
		eventsById = null;

		statusObjectsById = null;
		statusObjects = null;
		componentList = null;
	}

	@Override
	protected String getTitle() {

		return getString(R.string.fragment_display_events_title);
	}

	@Override
	protected String getSubtitle() {
		return null;
	}

	@Override
	public void onClick(final View v) {
		// Continue button handler: the adapter's selected ids go under "selection" to
		// returnResult; only wired in filterable mode, where a VEventListAdapter is expected.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("selection", ((VEventListAdapter) this.listView.getAdapter()).getSelectedIds());
		returnResult(returnIntent);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

		// The item is a StatusObject or a VEvent depending on which adapter EventLoadTask
		// installed.
		Object item = parent.getItemAtPosition(position);
		showDetailDialog(item);
	}

	/**
	 *
	 * Task for loading events.
	 * 
	 */
	private class EventLoadTask extends BaseProgressTask<Void, Pair<List<FilterItem>, ? extends ItemListAdapter>> {

		/**
		 * The loading panel lets the base task show progress while loading runs.
		 */
		private EventLoadTask() {
			super(EventDisplayFragment.this, EventDisplayFragment.this.getLoadingPanel());
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Pair<List<FilterItem>, ? extends ItemListAdapter> doInBackground(final Void param) throws IOException,
				ClassNotFoundException {
			// A cached result for the job replaces statically set status objects; if load returns
			// null, any earlier value is kept.
			if (EventDisplayFragment.this.job != null) {
				CountingProcessListener cacheObject = CountingProcessListener.load(getContext(),
						EventDisplayFragment.this.job);

				if (cacheObject != null) {
					EventDisplayFragment.statusObjects = cacheObject.getEvents();
				}
			}

			if (statusObjects != null) {
				// statusObjectsById keeps the grouped map for the adapters, filteredStatusObjects
				// the merged list actually shown.
				EventMerger.MergeResult<StatusObject<VEvent>> merged = EventMerger.mergeStatusObjects(statusObjects);
				statusObjectsById = merged.getMultimap();
				filteredStatusObjects = merged.getList();
				StatusListAdapter adapter = new StatusListAdapter(statusObjectsById);
				adapter.setItems(filteredStatusObjects);

				// Builds one filter item per distinct non-success state and one per distinct
				// operation among successful objects, in first-seen order. Example: [SUCCESS/A, X,
				// SUCCESS/A, SUCCESS/B] yields items [A, X, B]. The label of each item uses the
				// direction of the first object that created it.
				List<FilterItem> filterItems = new LinkedList<>();

				Set<OPERATION> operations = new HashSet<>();
				Set<STATE> states = new HashSet<>();

				for (StatusObject<VEvent> each : filteredStatusObjects) {
					OPERATION operation = each.getOperation();
					STATE state = each.getState();

					// A null state also takes this branch, since null differs from SUCCESS, and
					// gets the label "-".
					if (state != STATE.SUCCESS) {
						if (!states.contains(state)) {
							states.add(state);
							String stateName = state == null ? "-"
									: EventDisplayFragment.this.getString(state.getStringRes(each.getDirection()));
							filterItems.add(new StateFilterItem(stateName, state));
						}
					} else {
						if (!operations.contains(operation)) {
							operations.add(operation);
							filterItems.add(new OperationFilterItem(
									EventDisplayFragment.this.getString(operation.getStringRes(each.getDirection())),
									operation));
						}
					}

				}

				return new Pair<>(filterItems, adapter);
			} else if (componentList != null) {
				// The event path has no filter items, so first is null and onSuccess skips the
				// filter setup.
				EventMerger.MergeResult<VEvent> merge = EventMerger.mergeRecurrences(componentList);
				eventsById = merge.getMultimap();
				filteredEvents = merge.getList();
				VEventListAdapter adapter = new VEventListAdapter(eventsById, EventDisplayFragment.this.filterable,
						EventDisplayFragment.this);
				adapter.setItems(filteredEvents);
				return new Pair<List<FilterItem>, VEventListAdapter>(null, adapter);
			} else {
				LOG.error("Closing evendisplayactivity as there are no statusobjects and no vevents.");
				// A null result makes onSuccess finish the hosting activity.
				return null;
			}
		}

		@Override
		protected void onSuccess(final Pair<List<FilterItem>, ? extends ItemListAdapter> result) {
			super.onSuccess(result);

			if (result != null) {
				if (result.first != null) {
					EventDisplayFragment.this.filterItems = result.first
							.toArray(new FilterItem[result.first.size()]);

					EventDisplayFragment.this.selectedFilters = new boolean[result.first.size()];
					// All filters start selected, so the first display matches the unfiltered
					// list.
					Arrays.fill(EventDisplayFragment.this.selectedFilters, true);

					final Context context = getActivity();
					// Outside TransparentEventDisplayActivity, invalidating the menu reruns
					// onCreateOptionsMenu, which can now see filterItems; the host is cast to
					// AppCompatActivity. Inside it, the inline filter button is shown instead when
					// there are two or more items.
					if (!(context instanceof TransparentEventDisplayActivity)) {
						((AppCompatActivity) context).supportInvalidateOptionsMenu();
					} else {
						if (filteredStatusObjects != null && filterItems != null && filterItems.length > 1) {
							EventDisplayFragment.this.filterButton.setVisibility(View.VISIBLE);
						}
					}
				}

				EventDisplayFragment.this.listView.setAdapter(result.second);

				// In filterable mode item clicks are not hooked up, so no detail dialog opens.
				if (!EventDisplayFragment.this.filterable) {
					EventDisplayFragment.this.listView.setOnItemClickListener(EventDisplayFragment.this);
				}
			} else {
				getActivity().finish();
			}
		}

		@Override
		protected void onErrorWithParam(final Exception exception, final Void param) {
			super.onErrorWithParam(exception, param);

			final Context context = getActivity();
			// After the base error handling, only a NavigationActivity host navigates back; other
			// hosts stay where they are.
			if (context instanceof NavigationActivity) {
				navigateBack();
			}
		}
	}

	/**
	 * Task for filtering the status objects by given criteria
	 */
	class FilterTask extends BaseProgressTask<List<StatusObject<VEvent>>, List<StatusObject<VEvent>>> {

		FilterTask() {
			super(EventDisplayFragment.this, EventDisplayFragment.this.getLoadingPanel());
		}

		// Gives the filter predicate access to the current filter selection.
		EventDisplayFragment getFragment() {
			return EventDisplayFragment.this;
		}

		@Override
		protected List<StatusObject<VEvent>> doInBackground(final List<StatusObject<VEvent>> statusObjects) {
			// check all filteritems to find matches. If no filteritem matches, the statusobject is removed.
			Iterable<StatusObject<VEvent>> filteredElements = com.google.common.collect.Iterables.filter(filteredStatusObjects,
					new FilterPredicate(this));
			// Iterables.filter returns a lazy view that would reevaluate the predicate on each
			// iteration, so it is copied once while selectedFilters matches the confirmed choice.
			return Lists.newArrayList(filteredElements);
		}

		@Override
		protected void onSuccess(final List<StatusObject<VEvent>> result) {
			super.onSuccess(result);

			ListView listView = EventDisplayFragment.this.listView;
			ItemListAdapter adapter = (ItemListAdapter) listView.getAdapter();
			// Replaces only the items of the existing adapter, keeping its grouped map.
			adapter.setItems(result);
		}
	}

	/**
	 *
	 * Abstract definition for a filter item.
	 * 
	 */
	public abstract class FilterItem implements CharSequence {

		private String text;

		@Override
		public char charAt(final int index) {
			return this.text.charAt(index);
		}

		@Override
		public int length() {
			return this.text.length();
		}

		@Override
		public CharSequence subSequence(final int start, final int end) {
			return this.text.subSequence(start, end);
		}

		protected abstract boolean matches(StatusObject<VEvent> statusObject);

		private FilterItem(final String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return this.text;
		}
	}

	/**
	 *
	 * A specific FilterItem for a state.
	 * 
	 */
	private class StateFilterItem extends FilterItem {

		/**
		 * May be null; matches compares by reference, so a null-state item matches exactly the
		 * objects whose state is null.
		 */
		private STATE state;

		private StateFilterItem(final String text, final STATE state) {
			super(text);
			this.state = state;
		}

		@Override
		protected boolean matches(final StatusObject<VEvent> statusObject) {
			// No StateFilterItem is created for SUCCESS, so successful objects are matched only by
			// operation items.
			if (statusObject.getState() == this.state) {
				return true;
			}

			return false;
		}
	}

	/**
	 *
	 *  A specific filter item for operations.
	 * 
	 */
	private class OperationFilterItem extends FilterItem {

		private OPERATION operation;

		private OperationFilterItem(final String text, final OPERATION operation) {
			super(text);
			this.operation = operation;
		}

		@Override
		protected boolean matches(final StatusObject<VEvent> statusObject) {
			// Requiring SUCCESS keeps a failed object with operation A out of the A item; it is
			// matched by its state item instead.
			if ((statusObject.getState() == STATE.SUCCESS) && (statusObject.getOperation() == this.operation)) {
				return true;
			}

			return false;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// A transparent host gets the compact layout; the rest of the code expects both layouts to
		// define the same view ids.
		if (getActivity() instanceof TransparentEventDisplayActivity) {
			return inflater.inflate(R.layout.fragment_event_display_short, container, false);
		} else {
			return inflater.inflate(R.layout.fragment_event_display, container, false);
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		this.listView = (ListView) view.findViewById(R.id.fragment_event_display_list);
		View continueButton = view.findViewById(R.id.fragment_event_display_continue);
		this.filterButton = view.findViewById(R.id.fragment_event_display_filter);

		// Hidden until EventLoadTask, in a transparent host, finds more than one filter item.
		this.filterButton.setVisibility(View.GONE);
		this.filterButton.setOnClickListener(new FilterClickListener(this));

		// Both values must be set before EventLoadTask starts, since it reads them; without extras
		// filterable keeps its default of false.
		Bundle extras = getArgumentsBundle();
		if (extras != null) {
			if (extras.containsKey("extraJob")) {
				this.job = (Job) extras.getSerializable("extraJob");
			}
			this.filterable = extras.getBoolean("extraFilterable", false);
		}

		if (!this.filterable) {
			continueButton.setVisibility(View.GONE);
			view.findViewById(R.id.fragment_event_display_selectall).setVisibility(View.GONE);
			view.findViewById(R.id.fragment_event_display_deselectall).setVisibility(View.GONE);
		} else {
			continueButton.setOnClickListener(this);
			view.findViewById(R.id.fragment_event_display_selectall).setOnClickListener(
					new SelectAllClickListener(this));
			view.findViewById(R.id.fragment_event_display_deselectall).setOnClickListener(
					new DeselectAllClickListener(this));
		}

		// Load this on a separate thread.
		new EventLoadTask().execute();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		/*
		 * options menu should only be added when statusobjects are present (not for importcalendarfragment).
		 */
		if (!(getActivity() instanceof TransparentEventDisplayActivity)
				&& filteredStatusObjects != null
				&& this.filterItems != null
				&& this.filterItems.length > 1) {
			inflater.inflate(R.menu.menu_filter, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_filter:
			showFilterDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows one item in a dialog. The dialog is kept so onDestroy() can dismiss it.
	 */
	private void showDetailDialog(final Object item) {

		ChildAwareAdapter adapter;

		// A status object carrying an exception shows the error dialog instead of event details.
		if (item instanceof StatusObject) {
			StatusObject<VEvent> statusObject = (StatusObject) item;

			if (statusObject.getContent() == null || statusObject.getContent().getException() == null) {
				// Single-item adapter that still gets the full grouped map, so the item's grouped
				// entries are available to it.
				StatusListAdapter eventListAdapter = new StatusListAdapter(statusObjectsById, 0);
				eventListAdapter.setItems(Lists.newArrayList(statusObject));
				adapter = eventListAdapter;
			} else {
				/* display the error dialog instead of the event. */
				DialogFactory.showErrorDialog(getActivity(), statusObject.getContent().getException());
				return;
			}
		} else {
			VEvent event = (VEvent) item;
			// Same single-item approach for a plain event, never in selection mode.
			VEventListAdapter eventListAdapter = new VEventListAdapter(eventsById, 0, false, this);
			eventListAdapter.setItems(Lists.newArrayList(event));
			adapter = eventListAdapter;
		}

		this.dialog = DialogFactory.showEventDisplayDialog(getContext(), adapter);
	}

	/**
	 * Must be called before the fragment loads, and again after each onDestroy, which clears it.
	 */
	public static void setStatusObjects(final List<StatusObject<VEvent>> statusObjects) {
		EventDisplayFragment.statusObjects = statusObjects;
	}

	public static void setComponentList(final ComponentList componentList) {
		EventDisplayFragment.componentList = componentList;
	}

	@Override
	public void onSelectionChanged(final List<VEvent> unchanged, final List<VEvent> selection,
			final List<VEvent> deselection) {
		// If not on main thread (might not be on main thread, if not trigger changes directly).
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			updateCounts(selection, deselection);
		} else {
			// Posts a runnable carrying the lists through the start activity so the action bar is
			// touched only on the main thread.
			this.getStartActivity().runOnUiThread(new UpdateCountsRunnable(this, selection, deselection));
		}
	}

	/**
	 * Shows selected/deselected counts: 3 selected and 2 deselected gives "3/2". Skipped when
	 * getStartActivity() or its getSupportActionBar() is null.
	 */
	void updateCounts(final List<VEvent> selection, final List<VEvent> deselection) {
		if (getStartActivity() != null && getStartActivity().getSupportActionBar() != null) {
			getStartActivity().getSupportActionBar().setSubtitle(selection.size() + "/" + deselection.size());
		}
	}
}
