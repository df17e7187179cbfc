/*
 * Shows one connected CalDAV calendar: a title with its name and access mode, a user@host
 * subtitle, and the recent jobs of its schedule. onViewCreated reads the calendar info and account
 * name from the arguments, finds the matching account and wires the pull-to-refresh layout.
 * onResume follows that account's sync progress and reloads the job list through
 * RecentJobsLoadTask, which also fetches or creates the schedule. The settings button opens a
 * dialog whose toggle CaldavCheckListener writes back to that schedule. Tapping a job with saved
 * results opens its event display.
 */
package tk.beldavio.ical.caldav.setup;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.icalimportexport.R;
import tk.beldavio.ical.adapters.JobAdapter;
import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.caldav.CaldavHelper;
import tk.beldavio.ical.views.progress.ProgressRefreshLayout;

public class OneCaldavFragment extends BaseCalendarFragment implements ProgressRefreshLayout.ProgressFinishedListener, AdapterView.OnItemClickListener, View.OnClickListener {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.OneCaldavActivity");

	/**
	 * Null when none of the app's accounts has the name from the arguments; progress tracking and
	 * the resend broadcast are then skipped.
	 */
	Account account;

	private ListView recentList;

	private CalendarInfo calendarInfo;

	Database calendarDatabase;

	ProgressRefreshLayout refreshLayout;

	/**
	 * Assigned by RecentJobsLoadTask on its background thread, and null until the first load
	 * finishes.
	 */
	Schedule schedule;

	private RecentJobsLoadTask loadTask;

	private JobAdapter jobAdapter = new JobAdapter();

	private View settingsButton;

	private void updateUi() {
		LOG.debug("Updating caldav ui.");

		// Starts a load only when no load is running, so a call during a running load is dropped,
		// not queued.
		if (!isUnavailable() && loadTask != null && !loadTask.isRunning()) {
			loadTask.execute();
		}
	}

	/**
	 * Stops progress updates while paused. onResume listens again and reloads the list.
	 */
	@Override public void onPause() {
		if (account != null) {
			refreshLayout.stopListening();
		}
		super.onPause();
	}

	@Override public void onResume() {
		super.onResume();
		if (account != null) {
			// Progress is tracked by account name together with the calendar's full URI.
			refreshLayout.startJob(account.name, calendarInfo.getFullUri());
		}
		updateUi();
	}

	@Override protected String getSubtitle() {
		String subtitle = calendarInfo.getUsername() + "@" + calendarInfo.getFullUri().replaceAll("http.*?//", "").replaceAll("/$", "");
		return subtitle;
	}

	@Override protected String getTitle() {
		return getString(R.string.fragment_caldav_title);
	}

	public static Bundle createArguments(CalendarInfo calendarInfo, String accountName) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("calendarInfo", calendarInfo);
		bundle.putString("accountName", accountName);
		return bundle;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_one_caldav, container, false);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		calendarDatabase = Database.getInstance(getActivity());
		loadTask = new RecentJobsLoadTask(getActivity(), getLoadingPanel());

		this.recentList = (ListView) view.findViewById(R.id.fragment_one_caldav_recent_list);
		recentList.addFooterView(LayoutInflater.from(getContext()).inflate(R.layout.view_list_view_actionbutton_footer, recentList, false), null, false);
		recentList.setEmptyView(view.findViewById(R.id.fragment_one_caldav_emtpy));
		recentList.setOnItemClickListener(this);

		settingsButton = view.findViewById(R.id.fragment_one_caldav_settings);
		settingsButton.setOnClickListener(this);

		calendarInfo = (CalendarInfo) getArguments().getSerializable("calendarInfo");
		((TextView) view.findViewById(R.id.fragment_one_caldav_title)).setText(HtmlText.fromHtml(getString(R.string.activity_one_caldav_title, calendarInfo.getDisplayName(), getString(calendarInfo.getAccessMode().getCanWrite() ?
				R.string.list_item_calendar_read_write :
				R.string.list_item_calendar_read_only))));

		String accountName = getArguments().getString("accountName");
		// Without an account name the screen leaves at once, before the refresh layout and account
		// are set up.
		if (accountName == null) {
			navigateBack();
			return;
		}

		AccountHelper accountHelper = new AccountHelper(getActivity());
		// Takes the first of the app's accounts whose name matches.
		for (Account account : accountHelper.getICalAccounts()) {
			if (accountName.equals(account.name)) {
				this.account = account;
				break;
			}
		}

		refreshLayout = (ProgressRefreshLayout) view.findViewById(R.id.fragment_one_caldav_progress);
		refreshLayout.setOnProgressFinishedListener(this);
		refreshLayout.setOnRefreshListener(new RefreshListener(this));
		if (PreferenceStore.getInstance(getContext()).isShowPullToRefreshCalDAVInfo()) {
			DialogFactory.showSnackbar(refreshLayout,
					R.string.snackbar_pull_to_refresh_info_caldav,
					new DisableSyncClickListener(this));
		}

		if (account != null) {
			getContext().sendBroadcast(new Intent(Broadcaster.resendSyncAction(this.account.name)));

		}
	}

	/**
	 * Reloads the list while a sync is running and after a sync that ended in error; a sync that
	 * ends without error triggers no reload here.
	 */
	@Override public void onFinished(boolean currentlySyncing, boolean isError) {
		if (currentlySyncing) {
			updateUi();
		}

		if (!currentlySyncing && isError) {
			updateUi();
		}
	}

	@Override public void onClick(View v) {
		ClickDebouncer.disableTemporarily(v);
		// The settings dialog needs the schedule loaded by RecentJobsLoadTask, so taps before the
		// first load finishes do nothing.
		if (schedule == null) {
			return;
		}

		DialogFactory.CheckableGroupCallback listener = new CaldavCheckListener(this);

		DialogFactory.showItemContextDialog(getContext(), R.layout.settings_caldavoverview, listener);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Job job = jobAdapter.getItem(position);
		// Only jobs that doInBackground marked as having persisted results open the event display;
		// taps on other jobs are ignored.
		if (job.isNotified()){
			getStartActivity().startFragment(EventDisplayFragment.class, EventDisplayFragment.createJobArguments(job), 0, true);
		}
	}

	private class RecentJobsLoadTask extends BaseProgressTask<Void, List<Job>> {

		private RecentJobsLoadTask(Activity activity, LoadingPanelView loadingPanel) {
			super(activity, loadingPanel);
		}

		@Override protected List<Job> doInBackground(Void aVoid) {
			PreferenceStore preferenceStore = PreferenceStore.getInstance(getContext());
			// Also sets the fragment's schedule field, which onClick and CaldavCheckListener read
			// later.
			schedule = CaldavHelper.getOrCreateSchedule(preferenceStore, calendarDatabase, calendarInfo.getUsername(), calendarInfo);

			// With no schedule, the result is an empty list, not null.
			if (schedule == null) {
				return new ArrayList<>();
			}

			List<Job> jobs = Database.getInstance(getActivity()).getJobs(schedule.getId());

			// A null list from the database is passed on to onSuccess unchanged.
			if (jobs == null || jobs.isEmpty()) {
				return jobs;
			}

			// Check which of the jobs actually have a notification
			for (Job job : jobs) {
				// onItemClick depends on this flag to decide whether a job can be opened.
				job.setNotified(CountingProcessListener.hasPersistedResults(getContext(), job));
			}
			return jobs;
		}

		@Override protected void onSuccess(List<Job> jobs) {
			super.onSuccess(jobs);
			jobAdapter.setItems(jobs);
			recentList.setAdapter(jobAdapter);
		}
	}
}
