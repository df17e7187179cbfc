/*
 * Screen for creating or editing an export schedule. Its state (credential adapter, export
 * configuration and the optional schedule being edited) comes from arguments, then from that
 * schedule, then from saved instance state, and updateViews renders it. Tapping the data source
 * opens the dashboard ExportFragment under request code 917, and the result returns through
 * onActivityResult. Tapping save goes through the interval widget's confirmation, whose listener
 * calls onSaveConfirmed. The form values are then copied onto a schedule and SaveScheduleTask
 * saves it in the background. On success the task retriggers the job, stores the interval as the
 * default and navigates on.
 */
package tk.beldavio.ical.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.dashboard.ExportFragment;
import tk.beldavio.ical.dashboard.InsertCallbacks;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.views.DataSourceView;
import tk.beldavio.ical.views.IntervalWidget;
import tk.beldavio.ical.views.NameView;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.icalimportexport.R;

public class ScheduleExportFragment
  extends BaseCalendarFragment
  implements View.OnClickListener, InsertCallbacks {

  private DataSourceView dataSourceView;
  private View           saveButton;
  private IntervalWidget intervalWidget;
  private NetworkTypeWidget networkWidget;
  private NameView nameView;
  private Preferences  settingsStore;

  /**
   * Can be null until a data source is picked. updateViews and its network check handle that case.
   */
  private CredentialInputAdapter credentialAdapter;
  /**
   * Non-null only in edit mode, when the schedule came in through createEditArgs. It decides both
   * how the form is filled and which object is saved.
   */
  private Schedule               existingSchedule;
  private ExportConfiguration exportConfig;

  /**
   * In edit mode the loaded schedule is changed in place. Otherwise a new one starts from three
   * preference flags plus a literal false, and fillAndSave then overwrites the form-driven fields.
   */
  private void buildAndSave() {
    if (existingSchedule != null) {
      fillAndSave(existingSchedule);
    } else {
      fillAndSave(new Schedule(settingsStore.isNotificationsExport(), settingsStore.isErrorNotificationsExport(), false,
          settingsStore.isStoreOverviewPlannedExport()));
    }
  }

  @Override
  protected String getSubtitle() {
    return null;
  }

  /**
   * Package-private so ExportCancelListener can call it once the interval widget has confirmed.
   */
  final void onSaveConfirmed() {
    buildAndSave();
  }

  /**
   * E-mail targets hide the interval widget. The network widget shows when there is no adapter,
   * the adapter's type is null, or that type reports isNetworkType. For example, an EMAIL adapter
   * whose type is not a network type hides both widgets.
   */
  private void updateViews() {
    // The interval is not offered for e-mail targets
    if (credentialAdapter != null && credentialAdapter.getType() == CredentialInputAdapter.TYPE.EMAIL) {
      intervalWidget.setVisibility(View.GONE);
    } else {
      intervalWidget.setVisibility(View.VISIBLE);
    }

    dataSourceView.setCredentialInputAdapter(credentialAdapter);
    networkWidget
        .setVisibility(credentialAdapter == null || credentialAdapter.getType() == null || credentialAdapter.getType()
            .isNetworkType() ?
            View.VISIBLE :
            View.GONE);

    if (existingSchedule != null) {
      intervalWidget.setInterval(existingSchedule.getInterval(), 600000L);
      networkWidget.setFilter(existingSchedule.getNetworkType(), existingSchedule.getNetworkPinning(), this);
      nameView.setName(existingSchedule.getName());
    } else {
      // A new schedule starts with the ALL network filter, no pinned networks, and the last
      // interval saved in preferences. The name view is left as it is.
      networkWidget.setFilter(NetworkTypeWidget.NETWORK_TYPE.ALL, null, this);
      intervalWidget.setInterval(settingsStore.getPlanInterval(), 600000L);
    }
  }

  /**
   * Stores the chosen interval as the preference that updateViews reads when it fills a new
   * schedule's form.
   */
  private void applyInterval() {
    settingsStore.setPlanInterval(intervalWidget.getInterval());
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The "adapter" key and the configuration written here are read back in onViewCreated, where
    // they take priority over the arguments and the edited schedule.
    outState.putSerializable("adapter", credentialAdapter);
    exportConfig.saveToBundle(outState);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected String getTitle() {
    return getString(R.string.fragment_schedule_export_title);
  }

  @Override
  public void onClick(View v) {
    // Every click first disables the tapped view briefly to stop double taps.
    ClickDebouncer.disableTemporarily(v);
    if (v == saveButton) {
      intervalWidget.confirmInterval(new ExportCancelListener(this));
    } else if (v == dataSourceView) {
      Bundle exportArgs = ExportFragment
          .createArguments(false, getTopCalendar(), true, credentialAdapter, exportConfig);

      // Request code 917 must match the check in onActivityResult, or the chosen source is never
      // applied.
      getStartActivity().startFragment(ExportFragment.class, exportArgs, 917,
          true);
    }
  }

  /**
   * Bundle for creating a new schedule. The "adapter" key must match the one read in
   * onViewCreated.
   */
  public static Bundle createExportArgs(AndroidCalendar calendar, BasicInputAdapter adapter, ExportConfiguration exportConfig) {
    Bundle args = new Bundle();
    args.putSerializable("adapter", adapter);
    exportConfig.saveToBundle(args);

    args.putAll(createArguments(calendar, true));
    return args;
  }

  /**
   * Bundle for editing. No adapter or configuration is stored because onViewCreated takes both
   * from the schedule.
   */
  public static Bundle createEditArgs(AndroidCalendar calendar, Schedule schedule) {
    Bundle args = new Bundle();
    args.putAll(createArguments(calendar, true));
    args.putSerializable("schedule", schedule);
    return args;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_finish_export_schedule, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Later overrides win. Arguments come first, then an edited schedule replaces both values,
    // then saved state replaces them again. So after a rotation while editing, the saved values
    // are used.
    this.settingsStore = PreferenceStore.getInstance(getActivity());
    credentialAdapter = (CredentialInputAdapter) getArguments().getSerializable("adapter");
    exportConfig = ExportConfiguration.fromBundleOrDefault(getArguments());
    existingSchedule = (Schedule) getArguments().getSerializable("schedule");

    if (existingSchedule != null) {
      credentialAdapter = existingSchedule.getAdapter();
      exportConfig = existingSchedule.getExportConfiguration();
    }

    if (savedInstanceState != null) {
      credentialAdapter = (CredentialInputAdapter) savedInstanceState.getSerializable("adapter");
      exportConfig = ExportConfiguration.fromBundle(savedInstanceState, true);
    }

    dataSourceView = (DataSourceView) view.findViewById(R.id.fragment_finish_import_source);
    dataSourceView.setOnClickListener(this);

    intervalWidget = (IntervalWidget) view.findViewById(R.id.fragment_finish_import_interval);

    saveButton = view.findViewById(R.id.fragment_finish_import_schedule_save_button);
    networkWidget = (NetworkTypeWidget) view.findViewById(R.id.fragment_finish_export_network);
    nameView = (NameView) view.findViewById(R.id.view_name);

    saveButton.setOnClickListener(this);

    // Runs after every view lookup above, since it dereferences the interval, network, name and
    // data source views.
    updateViews();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // The network widget gets the first chance at the result. Only results it does not consume go
    // to the superclass.
    if (!networkWidget.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Copies every form value onto the schedule and forces type EXPORT, using the top calendar's id,
   * then starts the background save.
   */
  private void fillAndSave(Schedule schedule) {
    schedule.setAdapter(credentialAdapter);
    schedule.setExportConfiguration(exportConfig);
    schedule.setType(Schedule.TYPE.EXPORT);
    schedule.setCalendarId(getTopCalendar().getId());
    schedule.setInterval(intervalWidget.getInterval());
    schedule.setNetworkType(networkWidget.getNetworkType());
    schedule.setNetworkPinning(networkWidget.getPinnedNetworks());
    schedule.setName(nameView.getName());

    new SaveScheduleTask().startTask(schedule);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results the network widget handles stop here. A 917 result with RESULT_OK must carry extras
    // holding the "adapter" key.
    if (networkWidget.handleActivityResult(requestCode, resultCode, data)) {
      return;
    }
    if (resultCode == Activity.RESULT_OK && requestCode == 917) {
      credentialAdapter = (CredentialInputAdapter) data.getExtras().getSerializable("adapter");
      // Falls back to a default configuration when the intent has none, then re-renders so the
      // interval and network visibility follow the new adapter type.
      exportConfig = ExportConfiguration.fromIntentOrDefault(data);
      updateViews();
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Saves on a background thread through the schedule's database. An
   * EncryptionMasterPasswordException thrown while saving is left to BaseProgressTask.
   */
  private class SaveScheduleTask
    extends BaseProgressTask<Schedule, Schedule> {
    private SaveScheduleTask() {
      super(ScheduleExportFragment.this, ScheduleExportFragment.this.getLoadingPanel());
    }

    @Override
    protected Schedule doInBackground(Schedule schedule) throws EncryptionMasterPasswordException {
      saveToDatabase(schedule);
      return schedule;
    }

    /**
     * Order after saving: base success handling, then the job is retriggered with the schedule's
     * next computed run, then the interval is stored, and last the screen navigates to this
     * package's ExportFragment, not the dashboard one imported above.
     */
    protected void onScheduleSaved(Schedule schedule) {
      super.onSuccess(schedule);
      JobService.retriggerJob("FinExpSched", getContext(),
          JobService.whoFromSchedule(schedule).setNextSync(schedule.computeNextRun()));

      applyInterval();
      navigateTo(tk.beldavio.ical.schedule.ExportFragment.class);
    }

    @Override
    protected void onSuccess(Schedule schedule) {
      onScheduleSaved(schedule);
    }

    protected Schedule saveToDatabase(Schedule schedule) throws EncryptionMasterPasswordException {
      Database database = Database.getInstance(getContext());
      database.save(schedule);

      return schedule;
    }
  }
}
