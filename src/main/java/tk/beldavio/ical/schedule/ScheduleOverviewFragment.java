/*
 * Abstract list screen for the schedules of one type. Loads run on resume, on refresh and when a
 * schedule broadcast reports a schedule stopping. Each load starts LoadSchedulesTask, which
 * requests calendars through the controller, blocks on a latch until CalendarListCallback delivers
 * them, then reads the schedules and attaches calendars and latest jobs before filling the list.
 * The broadcast receiver is registered in onViewCreated and unregistered in onDestroy. Subclasses
 * decide what the create and settings buttons do.
 */
package tk.beldavio.ical.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.adapters.ScheduleAdapter;
import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.broadcasting.SignalFilter;
import tk.beldavio.ical.broadcasting.SignalFilters;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.icalimportexport.R;

public abstract class ScheduleOverviewFragment
  extends BaseCalendarFragment
  implements View.OnClickListener, AdapterView.OnItemClickListener {
  private ListView  listView;
  private View      createButton;
  private View      settingsButton;
  private Database scheduleStore;
  /**
   * Held for the fragment's lifetime. Reloads and the receiver's select and unselect calls all act
   * on this one instance.
   */
  private ScheduleAdapter adapter  = new ScheduleAdapter();
  private BroadcastReceiver receiver = new ScheduleChangeReceiver();
  private Schedule.TYPE     type;

  /**
   * Written by LoadSchedulesTask.setCalendars from the calendar callback and read in
   * doInBackground after the latch is released.
   */
  List<AndroidCalendar> calendars;

  /**
   * The type chooses which schedules are loaded and the text shown when the list is empty.
   */
  public ScheduleOverviewFragment(Schedule.TYPE type) {
    this.type = type;
  }

  /**
   * Each call starts a new task. Nothing runs while isUnavailable returns true.
   */
  private void loadSchedules() {
    if (!isUnavailable()) {
      new LoadSchedulesTask(getActivity(), getLoadingPanel()).execute();
    }
  }

  @Override
  public void onDestroy() {
    // Pairs with the registration in onViewCreated.
    getContext().unregisterReceiver(receiver);
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    loadSchedules();
  }

  @Override
  protected String getSubtitle() {
    return getString(R.string.fragment_schedule_overview_subtitle);
  }

  /**
   * The create button goes to buildResultIntent and the settings button to deliverResult, both
   * supplied by subclasses.
   */
  @Override
  public void onClick(View v) {
    ClickDebouncer.disableTemporarily(v);
    if (v == createButton) {
      buildResultIntent();
    } else if (v == settingsButton) {
      deliverResult();
    }
  }

  protected abstract void buildResultIntent();

  protected abstract void deliverResult();

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // There is no header view and the footer is added as not selectable, so position indexes the
    // adapter directly.
    Schedule schedule = adapter.getItem(position);
    Bundle   args     = ScheduleDetailFragment.createScheduleArguments(schedule.getCalendar(), schedule);

    // The base calendar and the schedule's own calendar are both put into the arguments for the
    // detail screen.
    putCalendars(args, this.getBaseCalendar(), schedule.getCalendar());

    getStartActivity().startFragment(ScheduleDetailFragment.class, args, 0, true);
  }

  @Override
  public void onRefresh() {
    loadSchedules();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_schedule_overview, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    this.scheduleStore = Database.getInstance(getActivity());
    this.listView = (ListView) view.findViewById(R.id.fragment_schedule_overview_listview);

    // The footer is added with no data and marked not selectable, so taps on it are not reported
    // as item clicks.
    this.listView.addFooterView(LayoutInflater.from(getContext())
        .inflate(R.layout.view_list_view_actionbutton_footer, listView,
            false), null, false);

    TextView emptyList = (TextView) view.findViewById(R.id.fragment_schedule_overview_emptylist);
    emptyList.setText(R.string.activity_schedule_import_emptylist);
    this.listView.setEmptyView(emptyList);

    this.createButton = view.findViewById(R.id.fragment_schedule_overview_create);
    this.settingsButton = view.findViewById(R.id.fragment_schedule_overview_settings);

    // This type-specific text replaces the text set just above.
    emptyList.setText(type.getEmptyListResId());

    this.createButton.setOnClickListener(this);
    this.settingsButton.setOnClickListener(this);
    this.listView.setOnItemClickListener(this);
    // Registered here and removed in onDestroy, so the receiver lives as long as the fragment.
    getContext().registerReceiver(receiver, Broadcaster.scheduleIntentFilter());
  }

  /**
   * Links schedules to calendars, then runs one latest-job lookup per schedule. It runs on the
   * task's background thread.
   */
  private void assignCalendars(List<Schedule> schedules, List<AndroidCalendar> calendars) {
    Schedule.assignCalendars(schedules, calendars);

    for (Schedule schedule : schedules) {
      schedule.setJob(scheduleStore.getLatestJob(schedule.getId()));
    }
  }

  @Override
  protected boolean hasLoadingPanel() {
    return true;
  }

  class LoadSchedulesTask
    extends BaseProgressTask<Void, List<Schedule>> {

    private LoadSchedulesTask(Activity activity, LoadingPanelView loadingPanelView) {
      super(activity, loadingPanelView);
    }

    void setCalendars(List<AndroidCalendar> calendars) {
      ScheduleOverviewFragment.this.calendars = calendars;
    }

    @Override
    protected List<Schedule> doInBackground(Void param)
        throws InterruptedException, tk.beldavio.ical.exceptions.EncryptionMasterPasswordException {

      // The latch has a count of one, released by the callback. await blocks the background thread
      // until then, and an interruption is passed up as InterruptedException.
      CountDownLatch latch = new CountDownLatch(1);
      getController().requestCalendars(new CalendarListCallback(this, latch));

      // Wait until the calendar list has been delivered
      latch.await();
      // Runs only after the wait, so the calendars field holds the delivered list when
      // assignCalendars uses it.
      List<Schedule> schedules = scheduleStore.getSchedules(type, true);
      assignCalendars(schedules, calendars);
      return schedules;
    }

    @Override
    protected void onSuccess(final List<Schedule> schedules) {
      super.onSuccess(schedules);
      // The adapter is reattached to the list view on every successful load.
      adapter.setItems(schedules);
      listView.setAdapter(adapter);
    }
  }


  private class ScheduleChangeReceiver
    extends BroadcastReceiver {

    /**
     * Accepts every schedule signal. After a match, the schedule id is read from the filter and
     * cast to Long.
     */
    private SignalFilter broadcastEvents = SignalFilters
        .allScheduleFilter();

    @Override
    public void onReceive(final Context context, final Intent intent) {
      if (!broadcastEvents.matchesIntent(intent))
        return;

      // An active signal only marks the schedule as selected. An inactive one unmarks it and
      // reloads, which picks up its latest job. Broadcaster sends the signal as the action.
      if (broadcastEvents.getSignalFromAction(intent).isRunning()) {
        adapter.select((Long) broadcastEvents.getValue());
      } else {
        adapter.unselect((Long) broadcastEvents.getValue());
        loadSchedules();
      }
    }
  }
}
