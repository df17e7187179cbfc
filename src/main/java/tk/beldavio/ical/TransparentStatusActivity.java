/*
 * Status popup for one widget that lists the stored jobs of its schedule, or of every CalDAV
 * calendar of its account. CalendarLoadTask reads the widget info and jobs into a LoadResult and
 * marks each job notified when persisted results exist. It then hands the result to showResults,
 * or shows a toast and closes when there are no jobs or loading fails. With calendar names, jobs
 * appear in a sectioned list with one job per calendar until a header expands that calendar;
 * otherwise all jobs appear in a plain list. Tapping a notified job opens
 * TransparentEventDisplayActivity.
 */
package tk.beldavio.ical;

import android.accounts.Account;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.android.deprecatedutils.views.adapters.SectionAdapter;
import tk.beldavio.ical.adapters.JobAdapter;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.caldav.CaldavHelper;
import tk.beldavio.ical.widget.WidgetInfo;
import tk.beldavio.icalimportexport.R;

public class TransparentStatusActivity extends android.support.v7.app.AppCompatActivity implements AdapterView.OnItemClickListener {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 100 is the event popup started in onItemClick, which sets RESULT_OK on back and
		// close; a RESULT_CANCELED result closes this popup too.
		if (requestCode == 100) {
			if (resultCode == RESULT_CANCELED) {
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transparent_status);
		final Rect rect = new Rect();
		final View contentView = findViewById(R.id.activity_transparent_status_container);
		this.getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// touches outside of the content close the activity
					contentView.getGlobalVisibleRect(rect);
					boolean isInside = rect.left <= (int) event.getX() && (int) event.getX() < (rect.left + contentView.getWidth()) && rect.top <= (int) event.getY()
							&& (int) event.getY() < (rect.top + contentView.getHeight());
					if (!isInside) {
						onBackPressed();
						return true;
					}
				}
				return false;
			}
		});
		findViewById(R.id.activity_transparent_status_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Loading starts only after the layout is set, since the results and the loading panel
		// live in it.
		new CalendarLoadTask(this, (LoadingPanelView) findViewById(R.id.loading)).execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Job job = (Job) parent.getAdapter().getItem(position);
		// Only jobs flagged by CountingProcessListener.hasPersistedResults during loading open the
		// detail; taps on other jobs do nothing.
		if (job.isNotified()) {
			Intent intent = new Intent(this, TransparentEventDisplayActivity.class);
			intent.putExtras(EventDisplayFragment.createJobArguments(job));
			startActivityForResult(intent, 100);
		}
	}

	private void showNoDataError() {
		Toast.makeText(this, R.string.activity_transparent_status_header_error_no_data, Toast.LENGTH_SHORT).show();
		finish();
	}

	private void showResults(LoadResult result) {
		final SectionedJobAdapter adapter;
		final SectionListView sectionListView = (SectionListView) findViewById(R.id.activity_transparent_status_sectionlistview);
		ListView listView = (ListView) findViewById(R.id.activity_transparent_status_listview);
		// calendarNames is filled only for accounts, so it selects the sectioned list, and the
		// unused list view is hidden.
		if (!result.calendarNames.isEmpty()) {
			// shows the jobs grouped by caldav calendar
			adapter = new SectionedJobAdapter(result.calendarNames);
			final Rect rect = new Rect();
			final View header = LayoutInflater.from(this).inflate(R.layout.list_item_status_widget_header, sectionListView, false);
			header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// toggles the group of the topmost visible job
					Object item = sectionListView.getItemAtPosition(sectionListView.getFirstVisiblePosition());
					if (item instanceof Job) {
						adapter.toggleGroup((Job) item);
					}
				}
			});
			sectionListView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// fire up pinned view clicks
					if (event.getAction() == MotionEvent.ACTION_UP) {
						header.getGlobalVisibleRect(rect);
						// A lift inside the header's visible rect, measured with the list width
						// and the header height, becomes a header click and is consumed; other
						// touches reach the list as usual.
						boolean isInside = rect.left <= (int) event.getX() && (int) event.getX() < (rect.left + sectionListView.getWidth()) && rect.top <= (int) event.getY()
								&& (int) event.getY() < (rect.top + header.getHeight());
						if (isInside) {
							header.performClick();
							return true;
						}
					}
					return false;
				}
			});
			sectionListView.setPinnedHeaderView(header);
			sectionListView.setAdapter(adapter);
			sectionListView.setOnItemClickListener(this);
			listView.setVisibility(View.GONE);
		} else {
			// Without calendar names the adapter builds no counts and no section names.
			adapter = new SectionedJobAdapter();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			sectionListView.setVisibility(View.GONE);
		}
		// For accounts, firstJobs holds one job per calendar, so the list starts collapsed;
		// otherwise it holds every job.
		adapter.setItems(result.firstJobs, result.allJobs);
	}

	/**
	 * Renders each job through JobAdapter and, in sectioned mode, groups jobs by schedule id under
	 * a header that expands or collapses the group. jobCounts is rebuilt from the shown items on
	 * each setItems call, and it decides both the header label and what toggleGroup does.
	 */
	class SectionedJobAdapter extends SectionAdapter<Job, SectionedJobAdapter.HeaderViewHolder> implements View.OnClickListener {
		private Map<Long, String> calendarNames;
		private JobAdapter itemRenderer = new JobAdapter();
		/**
		 * Number of currently shown jobs per schedule id; a count of 1 means the group is
		 * collapsed.
		 */
		private Map<Long, Integer> jobCounts = new HashMap<>();
		private String showLessLabel, showMoreLabel;
		private List<Job> allJobs;

		public SectionedJobAdapter() {
			super(R.layout.list_item_status_widget, true);
		}

		public SectionedJobAdapter(Map<Long, String> calendarNames) {
			super(R.layout.list_item_status_widget, false);
			this.calendarNames = calendarNames;
		}

		/**
		 * Show all jobs for given calendar, don't group anymore
		 *
		 * @param job job to show all for
		 */
		private List<Job> uniqueJobsFor(Job job) {
			// Keeps every job of the given schedule and the first job of each other schedule, in
			// allJobs order. Example: schedules A, A, B, B, C with a job of A give A1, A2, B1, C1.
			List<Job> items = new ArrayList<>();
			Set<Long> seenIds = new HashSet<>();
			long scheduleId = job.getScheduleId();
			for (Job otherJob : allJobs) {
				if (otherJob.getScheduleId() == scheduleId) {
					items.add(otherJob);
				} else if (!seenIds.contains(otherJob.getScheduleId())) {
					items.add(otherJob);
					seenIds.add((otherJob.getScheduleId()));
				}
			}
			return items;
		}

		/**
		 * show all or less
		 *
		 * @param job, a job belonging to a group
		 */
		public void toggleGroup(Job job) {
			// A count of 1 or less means the group is collapsed, so it is expanded; any larger
			// count collapses all groups back to one job each. Example: with A1, A2, B1 shown (A
			// 2, B 1) and allJobs A1, A2, B1, B2, toggling B gives A1, B1, B2.
			if (jobCounts.get(job.getScheduleId()) <= 1) {
				setItems(uniqueJobsFor(job), allJobs);
			} else {
				setItems(uniqueJobs(), allJobs);
			}
		}

		@Override
		public void bindSectionHeader(View view, int section, int position) {
			((TextView) view).setText(HtmlText.fromHtml(getSections()[section].toString()));
		}

		@Override
		public void bindViewWithSection(Job item, int position, HeaderViewHolder holder, boolean displaySectionHeader) {
			itemRenderer.bindView(item, position, holder.itemHolder);
			// The row's own header shows only when the base adapter asks for it, and is tagged
			// with the row's job so onClick knows which group to toggle.
			holder.headerView.setVisibility(displaySectionHeader ? View.VISIBLE : View.GONE);
			if (displaySectionHeader) {
				holder.headerView.setText(HtmlText.fromHtml(getSections()[getSectionForPosition(position)].toString()));
				holder.headerView.setTag(item);
			}
		}

		@Override
		public HeaderViewHolder createViewHolder() {
			HeaderViewHolder holder = new HeaderViewHolder();
			holder.itemHolder = (itemRenderer.createViewHolder());
			return holder;
		}

		@Override
		public void initViewHolder(View view, HeaderViewHolder holder) {
			itemRenderer.initViewHolder(view, holder.itemHolder);
			holder.headerView = (TextView) view.findViewById(R.id.list_item_status_widget_header);
			holder.headerView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			toggleGroup((Job) v.getTag());
		}

		@Override
		protected CharSequence sectionNameOf(Job job) {
			if (calendarNames == null) {
				return null;
			}
			// The calendar name, followed after an HTML line break by the show more label when the
			// group shows at most one job, or show less otherwise.
			return calendarNames.get(job.getScheduleId()) + "<br><small><u>" + (jobCounts.get(job.getScheduleId()) <= 1 ? showMoreLabel : showLessLabel) + "</small></u>";
		}

		/**
		 * Set our items. If needed initializes helpers.
		 *
		 * @param items the jobs to display
		 * @param allJobs all loaded jobs
		 */
		private void setItems(List<Job> items, List<Job> allJobs) {
			// allJobs is stored first because uniqueJobs and uniqueJobsFor read it on later
			// toggles.
			this.allJobs = allJobs;
			if (calendarNames != null) {
				// Counts start over each time; example: items A1, A2, B1 give A 2 and B 1.
				jobCounts.clear();
				for (Job job : items) {
					Integer current = jobCounts.get(job.getScheduleId());
					if (current == null) {
						current = 1;
					} else {
						current++;
					}
					jobCounts.put(job.getScheduleId(), current);
				}
				// Labels are read here, before the base setItems call, because sectionNameOf uses
				// them.
				showMoreLabel = TransparentStatusActivity.this.getString(R.string.activity_transparent_status_header_show_more);
				showLessLabel = TransparentStatusActivity.this.getString(R.string.activity_transparent_status_header_show_less);
			}
			setItems(items);
		}

		/**
		 * First job of each schedule, in allJobs order; example: A1, A2, B1, B2, C1 give A1, B1,
		 * C1.
		 */
		private List<Job> uniqueJobs() {
			List<Job> items = new ArrayList<>();
			Set<Long> seenIds = new HashSet<>();
			for (Job otherJob : allJobs) {
				if (!seenIds.contains(otherJob.getScheduleId())) {
					items.add(otherJob);
					seenIds.add((otherJob.getScheduleId()));
				}
			}
			return items;
		}

		class HeaderViewHolder {
			private TextView headerView;
			private JobAdapter.JobHolder itemHolder;
		}
	}

	/**
	 * Loads the LoadResult for the widget whose id came with the intent, using 0 when the extra is
	 * absent.
	 */
	private class CalendarLoadTask extends BaseProgressTask<Void, LoadResult> {
		private CalendarLoadTask(Activity activity, LoadingPanelView view) {
			super(activity, view);
		}

		@Override
		protected LoadResult doInBackground(Void aVoid) {
			// load widget info
			Preferences settings2 = PreferenceStore.getInstance(getContext());
			WidgetInfo info = WidgetInfo.loadById(settings2, TransparentStatusActivity.this.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
			LoadResult result = new LoadResult();
			Database database = Database.getInstance(getContext());
			// load events
			if (info.hasAccount()) {
				AccountHelper accountHelper = new AccountHelper(getContext());
				Account account = accountHelper.getAccountByName(info.getAccountName());
				Preferences preferences = PreferenceStore.getInstance(getContext());
				for (CalendarInfo calendarInfo : accountHelper.getCalendarInfos(account)) {
					List<Job> jobs = database.getJobs(CaldavHelper.getOrCreateSchedule(preferences, database, accountHelper.getUsername(account), calendarInfo).getId());
					if (jobs != null && !jobs.isEmpty()) {
						// store first job
						result.allJobs.addAll(jobs);
						result.firstJobs.add(jobs.get(0));
						result.calendarNames.put(jobs.get(0).getScheduleId(), calendarInfo.getDisplayName());
					}
				}

			} else {
				// Without an account, the widget's own schedule is used and every job counts as a
				// first job, so the plain list shows them all.
				List<Job> jobs = database.getJobs(info.getScheduleId());
				result.firstJobs.addAll(jobs);
				result.allJobs.addAll(result.firstJobs);
			}

			// flag it notified when needed
			for (Job job : result.allJobs) {
				job.setNotified(CountingProcessListener.hasPersistedResults(getContext(), job));
			}

			return result;
		}

		@Override
		protected void onError(Exception exception) {
			showNoDataError();
		}

		@Override
		protected void onSuccess(LoadResult loadResult) {
			// The parent success handling runs first; an empty result is then treated like a load
			// error.
			super.onSuccess(loadResult);
			if (!loadResult.allJobs.isEmpty()) {
				showResults(loadResult);
			} else {
				showNoDataError();
			}
		}
	}

	class LoadResult {
		/**
		 * Schedule id to calendar display name; empty unless the widget has an account.
		 */
		private Map<Long, String> calendarNames = new HashMap<>();
		private List<Job> firstJobs = new ArrayList<>();
		private List<Job> allJobs = new ArrayList<>();

		private LoadResult() {
		}
	}
}
