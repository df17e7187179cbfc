/*
 * Shows one saved schedule and lets the user run, edit, delete or configure it. The schedule id
 * and type come from the arguments in onCreate. Each onResume starts ScheduleLoadTask, whose
 * result fills the name, the job list and the action bar, and sets the schedule field that every
 * click action checks first. A run turns on the refresh spinner and builds a back stack pointing
 * at this same screen by id. It then passes startProcessing task arguments that end with the
 * schedule. The refresh layout follows that run by schedule id and, once syncing ends, the
 * schedule is loaded again.
 */
package tk.beldavio.ical.schedule;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.adapters.JobAdapter;
import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.dashboard.DetachedProcessingFragment;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.BroadcastingProcessListenerWrapper;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.services.RunningMuini;
import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tasks.ExportTask;
import tk.beldavio.ical.tasks.ImportCalendarTask;
import tk.beldavio.ical.tasks.TransferTask;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.EmailIntentClickListener;
import tk.beldavio.ical.tools.backstack.BackStack;
import tk.beldavio.ical.views.progress.ProgressRefreshLayout;
import tk.beldavio.icalimportexport.R;

/**
 * One planned operation: its name, its recent jobs and the actions run now, edit, delete and
 * options. A run started here goes through the detached processor service and broadcasts its
 * progress under the schedule id; pull to refresh reloads the schedule.
 */
public class ScheduleDetailFragment extends DetachedProcessingFragment
    implements View.OnClickListener, AdapterView.OnItemClickListener, ProgressRefreshLayout.ProgressFinishedListener {

  /**
   * Null until ScheduleLoadTask succeeds; the subtitle and every click action depend on it.
   */
  Schedule schedule;
  ProgressRefreshLayout refreshLayout;
  private long scheduleId;
  /**
   * Read from the arguments; only IMPORT and EXPORT are tested, and any other value is handled as
   * a transfer.
   */
  Schedule.TYPE type;
  private ListView recentList;
  /**
   * Created once and reused across reloads; each load replaces its items.
   */
  private JobAdapter jobAdapter = new JobAdapter();
  private TextView nameView;
  private View runButton;
  private View editButton;
  private View deleteButton;
  private View settingsButton;

  /**
   * Takes the id and type from the schedule, so schedule must not be null.
   */
  public static Bundle createScheduleArguments(AndroidCalendar calendar, Schedule schedule) {
    return createScheduleIdArguments(calendar, schedule.getId(), schedule.getType());
  }

  /**
   * Without a calendar the key stays absent, so the navigation hands over the current one.
   */
  public static Bundle createScheduleIdArguments(AndroidCalendar calendar, long scheduleId, Schedule.TYPE type) {
    Bundle bundle = new Bundle();
    if (calendar != null) {
      putBaseCalendar(bundle, calendar);
    }
    // These two keys are read back in onCreate, so both must stay in step.
    bundle.putLong("scheduleId", scheduleId);
    bundle.putSerializable("scheduleType", type);
    return bundle;
  }

  /**
   * The schedule rides as the last task argument, after the task's own ones.
   */
  static Schedule getLastSchedule(Serializable[] args) {
    // Precondition: the array has at least one element and its last one is a Schedule; for six
    // arguments this reads args[5].
    return (Schedule) args[args.length - 1];
  }

  /**
   * Stores the run as a job of the schedule, as a planned run would, and broadcasts its end.
   */
  static void handleProcessResult(ScheduleDetailFragment owner, Context context, Schedule schedule,
      BroadcastingProcessListenerWrapper<?> listener, Exception exception, Broadcaster broadcaster) {
    // The job is saved before any broadcast is sent.
    Job job = RunningMuini.createJob(context, listener, schedule, exception);
    Database.getInstance(context).saveJob(job);
    // Results are persisted only when isOptionEight() is true.
    if (schedule.isOptionEight()) {
      listener.persistQuietly(context, job);
    }
    // A failure is broadcast without the job, a success with it.
    if (exception != null) {
      broadcaster.sendFailed();
    } else {
      broadcaster.sendFinished(job);
    }
  }

  /**
   * Follow-up of a finished export: an e-mail target hands the file to the mail app.
   */
  static void testCredentials(ScheduleDetailFragment owner, NavigationActivity activity, CredentialInputAdapter adapter) {
    // A null adapter or a non-e-mail type does nothing; the click listener is called directly with
    // a null dialog and button 0.
    if (adapter != null && adapter.getType() == CredentialInputAdapter.TYPE.EMAIL) {
      new EmailIntentClickListener(activity, adapter).onClick(null, 0);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The arguments must be present; an absent id reads as 0 through getLong's default.
    scheduleId = getArguments().getLong("scheduleId");
    type = (Schedule.TYPE) getArguments().getSerializable("scheduleType");
  }

  @Override
  protected String getTitle() {
    return getString(R.string.fragment_schedule_detail_title);
  }

  @Override
  protected String getSubtitle() {
    // Null before the first load, so the action bar has no subtitle until then.
    return schedule == null ? null : schedule.getName();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_schedule_detail, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    nameView = (TextView) view.findViewById(R.id.fragment_schedule_detail_name);
    recentList = (ListView) view.findViewById(R.id.fragment_schedule_detail_recent_list);
    // The empty view shows while the list has no items, including before the first load sets the
    // adapter.
    recentList.setEmptyView(view.findViewById(R.id.fragment_schedule_detail_empty));
    recentList.setOnItemClickListener(this);

    runButton = view.findViewById(R.id.fragment_schedule_detail_run);
    editButton = view.findViewById(R.id.fragment_schedule_detail_edit);
    deleteButton = view.findViewById(R.id.fragment_schedule_detail_delete);
    settingsButton = view.findViewById(R.id.fragment_schedule_detail_settings);
    runButton.setOnClickListener(this);
    editButton.setOnClickListener(this);
    deleteButton.setOnClickListener(this);
    settingsButton.setOnClickListener(this);

    refreshLayout = (ProgressRefreshLayout) view.findViewById(R.id.fragment_schedule_detail_progress);
    refreshLayout.setOnProgressFinishedListener(this);
    refreshLayout.setOnRefreshListener(new RefreshListener(this));

    Preferences settings = PreferenceStore.getInstance(getContext());
    // The hint flag is picked by type; any type other than IMPORT or EXPORT uses the transfer
    // flag.
    boolean showInfo = type == Schedule.TYPE.IMPORT ? settings.isShowPullToRefreshPlannerImportInfo()
        : type == Schedule.TYPE.EXPORT ? settings.isShowPullToRefreshPlannerExportInfo()
        : settings.isShowPullToRefreshPlannerTransferInfo();
    if (showInfo) {
      DialogFactory.showSnackbar(refreshLayout, R.string.snackbar_pull_to_refresh_info_planner,
          new DisableClickListener(this, settings));
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Starts following progress keyed by this schedule id; onPause stops it, so the two calls stay
    // paired.
    refreshLayout.startJobById(scheduleId);
    // On the first resume schedule is still null, so the id from the arguments is used.
    updateSchedule(schedule);
  }

  @Override
  public void onPause() {
    refreshLayout.stopListening();
    super.onPause();
  }

  /**
   * Reloads the given schedule, or the one named by the arguments, with its calendars and jobs.
   */
  void updateSchedule(Schedule current) {
    // No load starts while isUnavailable() is true; the current schedule's id is preferred over
    // the argument id.
    if (!isUnavailable()) {
      new ScheduleLoadTask(current == null ? scheduleId : current.getId()).execute();
    }
  }

  @Override
  public void onFinished(boolean currentlySyncing, boolean isError) {
    // Reloads only once syncing has stopped, so the finished run's job shows up; the error flag is
    // not used here.
    if (!currentlySyncing) {
      updateSchedule(schedule);
    }
  }

  @Override
  public void onClick(View v) {
    // Debounced before the null check, so even an ignored tap disables the view briefly.
    ClickDebouncer.disableTemporarily(v);
    // Every action needs the loaded schedule.
    if (schedule == null) {
      return;
    }
    if (v == runButton) {
      runSchedule();
    } else if (v == editButton) {
      // Edit opens the finish screen that matches the type, with transfers as the fallback.
      if (type == Schedule.TYPE.IMPORT) {
        startFragmentForResult(FinishImportFragment.class, FinishImportFragment.createArguments(schedule.getCalendar(), schedule), 0, true);
      } else if (type == Schedule.TYPE.EXPORT) {
        startFragmentForResult(ScheduleExportFragment.class, ScheduleExportFragment.createEditArgs(schedule.getCalendar(), schedule), 0, true);
      } else {
        startFragmentForResult(FinishTransferFragment.class, FinishTransferFragment.createArguments(schedule), 0, true);
      }
    } else if (v == deleteButton) {
      DialogFactory.createConfirmDialog(getContext(), R.string.fragment_schedule_detail_delete_title,
          R.string.fragment_schedule_detail_delete_message, new OneClickConfirmListener(this), null);
    } else if (v == settingsButton) {
      Database database = Database.getInstance(getContext());
      // Imports get their own options layout; exports and transfers share settings_schedule.
      if (type == Schedule.TYPE.IMPORT) {
        DialogFactory.showItemContextDialog(getContext(), R.layout.settings_schedule_import, new ScheduleCheckboxListener(this, database));
      } else {
        DialogFactory.showItemContextDialog(getContext(), R.layout.settings_schedule, new ReminderOptionsListener(this, database));
      }
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The list position maps directly to the adapter item.
    Job job = jobAdapter.getItem(position);
    // Only jobs with persisted results have something to display.
    if (job.isNotified()) {
      startFragmentForResult(EventDisplayFragment.class, EventDisplayFragment.createJobArguments(job), 0, true);
    }
  }

  private void runSchedule() {
    // The spinner is turned off again by ScheduleLoadTask.onSuccess after the reload that follows
    // the run.
    refreshLayout.setRefreshing(true);
    BackStack backStack = new BackStack();
    // The back stack entry carries only the id and type, without a calendar, so returning reopens
    // this screen and reloads the schedule by id.
    backStack.addFragment(ScheduleDetailFragment.class, createScheduleIdArguments(null, scheduleId, type));
    if (type == Schedule.TYPE.IMPORT) {
      // Each argument list ends with the schedule, which is where getLastSchedule reads it.
      startProcessing(new ImportProcessTask(this, this, getLoadingPanel()), ImportCalendarTask.createArguments(schedule.getAdapter(),
          schedule.getCalendar(), schedule.getReminders(), schedule.getConfiguration(), false, schedule), backStack);
    } else if (type == Schedule.TYPE.EXPORT) {
      startProcessing(new CalendarExportTask(this, this, getLoadingPanel()), ExportTask.buildArgs(schedule.getAdapter(),
          schedule.getCalendar(), schedule.getExportConfiguration(), schedule), backStack);
    } else {
      startProcessing(new TransferProcessTask(this, this, getLoadingPanel()), TransferTask.createParams(schedule.getCalendar(),
          schedule.getDestinationCalendar(), schedule.getReminders(), schedule.getConfiguration(),
          schedule.getExportConfiguration(), schedule), backStack);
    }
  }

  /**
   * Returns a new processor of the class that matches the type; buildResultIntent uses only its
   * class.
   */
  Object createTransferProcessor() {
    if (type == Schedule.TYPE.IMPORT) {
      return new ImportProcessTask(this, this, getLoadingPanel());
    } else if (type == Schedule.TYPE.EXPORT) {
      return new CalendarExportTask(this, this, getLoadingPanel());
    } else {
      return new TransferProcessTask(this, this, getLoadingPanel());
    }
  }

  @Override
  protected ServiceTransmitter.TransmitterTask[] buildResultIntent() {
    // One transmitter task is built, carrying this fragment and the processor class for the
    // current type.
    return new ServiceTransmitter.TransmitterTask[] { new ScheduleImportProcess(this, createTransferProcessor().getClass()) };
  }

  /**
   * Loads the schedule, its calendars and its jobs; a schedule that is gone closes the screen.
   */
  private class ScheduleLoadTask extends BaseProgressTask<Void, Pair<Schedule, List<Job>>> {
    private final long id;

    ScheduleLoadTask(long id) {
      super(ScheduleDetailFragment.this, getLoadingPanel());
      this.id = id;
    }

    @Override
    protected Pair<Schedule, List<Job>> doInBackground(Void param) {
      Database database = Database.getInstance(getContext());
      Schedule loaded = database.getSchedule(id);
      // A schedule missing from the database yields a pair of nulls, which onSuccess turns into
      // navigateBack.
      if (loaded == null) {
        return new Pair<>(null, null);
      }
      // The calendars are assigned on the background thread, before the schedule reaches the UI
      // code that reads getCalendar and getDestinationCalendar for run and edit.
      Schedule.assignCalendars(Collections.singletonList(loaded), CalendarTools.loadAllCalendars(getContext()));
      List<Job> jobs = database.getJobs(id);
      // A null job list is passed on unchanged to the adapter.
      if (jobs != null) {
        for (Job job : jobs) {
          // Runs here, off the UI thread, for every job, because onItemClick opens only jobs
          // flagged this way.
          job.setNotified(CountingProcessListener.hasPersistedResults(getContext(), job));
        }
      }
      return new Pair<>(loaded, jobs);
    }

    @Override
    protected void onSuccess(Pair<Schedule, List<Job>> result) {
      super.onSuccess(result);
      // The spinner stops on every result, including a missing schedule.
      refreshLayout.setRefreshing(false);
      if (result.first == null) {
        navigateBack();
        return;
      }
      // Assigned before the views and the action bar are updated, since getSubtitle reads this
      // field.
      schedule = result.first;
      nameView.setText(schedule.getName());
      jobAdapter.setItems(result.second);
      // The adapter is set again on each load.
      recentList.setAdapter(jobAdapter);
      updateActionBar();
    }
  }
}
