/*
 * Edits an import schedule, or creates a new one, from a chosen credential input adapter,
 * interval, network filter, reminders, import configuration and name. An existing schedule comes
 * from the arguments; otherwise defaults come from the Preferences store. Saving runs in a fixed
 * order: onSaveClicked may show an attendees dialog, then saveCurrentSchedule, then
 * checkAccessAndSave may show an access-level dialog, then checkAndSave may show a tags dialog.
 * Last, saveSchedule copies the widget state into the schedule and starts SaveImportTask. That
 * task stores the schedule, retriggers its job, keeps the interval and reminders as new defaults,
 * and navigates on.
 */
package tk.beldavio.ical.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.dashboard.InputFragment;
import tk.beldavio.ical.dashboard.InsertCallbacks;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.views.DataSourceView;
import tk.beldavio.ical.views.InsertSettingsView;
import tk.beldavio.ical.views.IntervalWidget;
import tk.beldavio.ical.views.NameView;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.icalimportexport.R;

public class FinishImportFragment extends BaseCalendarFragment implements View.OnClickListener, InsertCallbacks {

    private View saveButton;

    private Preferences dataModel;

    private DataSourceView dataSourceView;

    private NetworkTypeWidget networkWidget;

    private CredentialInputAdapter credentialAdapter;

    InsertSettingsView settingsView;

    private Schedule schedule;

    /**
     * When true, back finishes the whole activity, and a successful save shows a toast and goes
     * back instead of moving to ImportFragment.
     */
    private boolean oneClick;

    private IntervalWidget intervalWidget;

    private NameView nameView;

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_schedule_import_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public void navigateBack() {
        if (oneClick) {
            getActivity().finish();
        } else {
            super.navigateBack();
        }
    }

    /**
     * Adds the oneClick flag on top of the adapter-based arguments. onViewCreated reads it with a
     * default of false, so the other variants behave as not one-click.
     */
    public static Bundle createArguments(final AndroidCalendar calendar, final BasicInputAdapter adapter, final boolean oneClick) {
        final Bundle result = createArguments(calendar, adapter);
        result.putBoolean("oneClick", oneClick);
        return result;
    }

    public static Bundle createArguments(final AndroidCalendar calendar, final BasicInputAdapter adapterProvider) {
        final Bundle result = new Bundle();
        result.putSerializable("adapter", adapterProvider);
        // Calendar entries from BaseCalendarFragment are merged into the same bundle, next to the
        // "adapter" key read by onViewCreated.
        result.putAll(BaseCalendarFragment.createArguments(calendar, true));
        return result;
    }

    /**
     * Edit variant: it stores the schedule but no "adapter" key, because onViewCreated takes the
     * adapter from the schedule itself.
     */
    public static Bundle createArguments(final AndroidCalendar calendar, final Schedule schedule) {
        final Bundle result = new Bundle();
        result.putAll(BaseCalendarFragment.createArguments(calendar, true));
        result.putSerializable("schedule", schedule);
        return result;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_finish_import_schedule, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.dataModel = PreferenceStore.getInstance(getActivity());
        this.oneClick = getArguments().getBoolean("oneClick", false);
        this.credentialAdapter = (CredentialInputAdapter) getArguments().getSerializable("adapter");
        // The adapter is resolved in order: the "adapter" argument, then the schedule's adapter if
        // a schedule was passed, then saved instance state. For example, after a rotation that
        // follows picking a new source, the saved adapter replaces the schedule's.
        this.schedule = (Schedule) getArguments().getSerializable("schedule");

        if (this.schedule != null) {
            credentialAdapter = schedule.getAdapter();
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("adapter")) {
            credentialAdapter = (CredentialInputAdapter) savedInstanceState.getSerializable("adapter");
        }

        dataSourceView = (DataSourceView) view.findViewById(R.id.fragment_finish_import_source);
        intervalWidget = (IntervalWidget) view.findViewById(R.id.fragment_finish_import_interval);
        networkWidget = (NetworkTypeWidget) view.findViewById(R.id.fragment_finish_import_network);
        settingsView = (InsertSettingsView) view.findViewById(R.id.fragment_finish_import_settings);

        dataSourceView.setOnClickListener(this);

        saveButton = view.findViewById(R.id.fragment_finish_import_schedule_save_button);
        saveButton.setOnClickListener(this);

        nameView = (NameView) view.findViewById(R.id.view_name);

        updateViews();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Permission results go to the network widget first and reach the superclass only when the
        // widget does not consume them.
        if (!networkWidget.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The network widget gets first claim on any result. Request code 917 is the one onClick
        // uses to open InputFragment, and its "inputprovider" extra replaces the current adapter.
        // Any other result, or a result that is not OK, falls through to the superclass.
        if (networkWidget.handleActivityResult(requestCode, resultCode, data)) {
            return;
        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 917) {
                credentialAdapter = (CredentialInputAdapter) data.getExtras().getSerializable("inputprovider");
                updateViews();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateViews() {
        dataSourceView.setCredentialInputAdapter(credentialAdapter);

        // The network filter is shown when there is no adapter, when the adapter has no type, or
        // when its type is a network type; it is hidden only for a known non-network type.
        networkWidget.setVisibility(credentialAdapter == null || credentialAdapter.getType() == null || credentialAdapter.getType().isNetworkType() ? View.VISIBLE : View.GONE);
        // Editing fills every widget from the stored schedule, including its network type, pinned
        // networks and name.
        if (this.schedule != null) {
            intervalWidget.setInterval(this.schedule.getInterval(), DateUtils.MINUTE_IN_MILLIS * 10);
            settingsView.setup(this, this.schedule.getReminders(), this.schedule.getConfiguration(), false, false, false);

            this.networkWidget.setFilter(this.schedule.getNetworkType(), this.schedule.getNetworkPinning(), this);

            nameView.setName(schedule.getName());
        } else {
            // For a new schedule, purge and delete-after-import are forced off in the default
            // configuration before it is shown.
            final ImportConfiguration importConfiguration = dataModel.getDefaultImportConfiguration();
            importConfiguration.setPurge(false);
            importConfiguration.setDeleteFileAfterImport(false);

            // A new schedule starts with network type ALL and no pinned networks.
            networkWidget.setFilter(NetworkTypeWidget.NETWORK_TYPE.ALL, null, this);
            intervalWidget.setInterval(dataModel.getPlanInterval(), DateUtils.MINUTE_IN_MILLIS * 10);

            settingsView.setup(this, dataModel.getDefaultReminders(), importConfiguration, false, false, false);
        }

        // Passing a null type when no adapter is chosen still sets up the settings view.
        settingsView.setInputType(credentialAdapter != null ? credentialAdapter.getType() : null);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The current adapter is saved so that onViewCreated can restore a source picked after the
        // fragment was created.
        outState.putSerializable("adapter", credentialAdapter);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(final View view) {
        // Briefly disables the clicked view so a double tap does not start the save chain or the
        // input screen twice.
        ClickDebouncer.disableTemporarily(view);

        if (view == saveButton) {
            intervalWidget.confirmInterval(new ImportSaveListener(this));
        } else if (view == dataSourceView) {
            final Bundle args = InputFragment.createArguments(false, getTopCalendar(), true, credentialAdapter);
            // Request code 917 must match the check in onActivityResult, which reads the chosen
            // adapter back.
            getStartActivity().startFragment(InputFragment.class, args, 917, true);
        }
    }

    /**
     * The attendees dialog appears only when the target calendar is writable and the configuration
     * uses attendees. Otherwise the flow goes straight to saveCurrentSchedule.
     */
    final void onSaveClicked() {
        final ImportConfiguration importConfiguration = settingsView.getImportConfiguration();
        if (!getTopCalendar().isReadOnly() && importConfiguration.getUseAttendees()) {
            DialogFactory.showAttendeesImportDialog(getActivity(), new ImportRetryListener(this), new ImportConfigListener(this, importConfiguration));
        } else {
            saveCurrentSchedule();
        }
    }

    /**
     * An existing schedule is saved in place. A new one is seeded with the notification,
     * error-notification, ignore-404 and store-overview flags from preferences.
     */
    final void saveCurrentSchedule() {
        if (schedule != null) {
            checkAccessAndSave(schedule);
        } else {
            final Schedule schedule = new Schedule(dataModel.isNotifications(), dataModel.isErrorNotifications(),
                    dataModel.isIgnore404(), dataModel.isStoreOverviewPlannedImport());
            checkAccessAndSave(schedule);
        }
    }

    private void checkAccessAndSave(final Schedule schedule) {
        // For a calendar with only READ access, the user must confirm in a dialog whose listeners
        // receive this fragment and the schedule. Any other access level goes straight on.
        if (getTopCalendar().getAccessLevel() == AndroidCalendar.AccessLevel.READ) {
            DialogFactory.showAccessLevelConfirmDialog(getContext(), getTopCalendar(), new ImportScheduleListener(this, schedule), new ImportTestListener(this));
        } else {
            checkAndSave(schedule);
        }
    }

    /**
     * The configuration is set on the schedule before the tag check, so it is already attached to
     * the schedule given to ImportReplaceListener. The tags dialog appears only when no tag is set
     * and the schedule has no calendar or a shared one.
     */
    void checkAndSave(final Schedule schedule) {
        final ImportConfiguration importConfiguration = settingsView.getImportConfiguration();
        schedule.setConfiguration(importConfiguration);

        if (TextUtils.isEmpty(importConfiguration.getTag()) && (schedule.getCalendar() == null || schedule.getCalendar().isShared())) {
            DialogFactory.showScheduleTagsDialog(getContext(), new ImportCalendarListener(this), new ImportIntervalListener(this),
                    new ImportReplaceListener(this, schedule));
        } else {
            saveSchedule(schedule);
        }
    }

    /**
     * This is the last step, and it copies everything into the schedule. The adapter, IMPORT type,
     * the top calendar's id, reminders, interval, network type and pinned networks, and name all
     * overwrite whatever an edited schedule held.
     */
    void saveSchedule(final Schedule schedule) {
        schedule.setAdapter(credentialAdapter);
        schedule.setType(Schedule.TYPE.IMPORT);

        schedule.setCalendarId(getTopCalendar().getId());

        if (settingsView.isReminderEnabled()) {
            schedule.setReminders(settingsView.getReminders());
        } else {
            // Reminders are cleared when the reminder switch is off. The cast fixes which
            // parameter type setReminders receives the null as.
            schedule.setReminders((ArrayList) null);
        }

        schedule.setInterval(intervalWidget.getInterval());

        schedule.setNetworkType(networkWidget.getNetworkType());
        schedule.setNetworkPinning(networkWidget.getPinnedNetworks());
        schedule.setName(nameView.getName());

        new SaveImportTask().startTask(schedule);
    }

    /**
     * Saves the schedule through the Database singleton in doInBackground and returns it, so
     * onSuccess gets that same schedule.
     */
    private class SaveImportTask extends BaseProgressTask {

        private SaveImportTask() {
            super(FinishImportFragment.this, FinishImportFragment.this.getLoadingPanel());
        }

        @Override
        protected Schedule doInBackground(final Object input) throws EncryptionMasterPasswordException {
            final Schedule schedule = (Schedule) input;
            return saveSchedule(schedule);
        }

        protected Schedule saveSchedule(final Schedule schedule) throws EncryptionMasterPasswordException {
            Database.getInstance(getContext()).save(schedule);

            return schedule;
        }

        protected void onSuccess(final Schedule data) {
            super.onSuccess(data);
            // The schedule's job is retriggered with its next sync time taken from computeNextRun,
            // so the new interval applies at once.
            JobService.retriggerJob("FinImpSched", getContext(), JobService.whoFromSchedule(data).setNextSync(data.computeNextRun()));

            // The interval and reminders just used are stored as preferences, which updateViews
            // shows the next time a new schedule is created.
            applyIntervalAndReminders();

            if (oneClick) {
                Toast.makeText(getContext(), R.string.activity_finish_schedule_import_schedule_ok, Toast.LENGTH_LONG).show();
                FinishImportFragment.this.navigateBack();
            } else {
                FinishImportFragment.this.navigateTo(ImportFragment.class);
            }
        }

        @Override
        protected void onSuccess(final Object data) {
            // Forwards the untyped base-class callback to the Schedule overload; the cast relies
            // on doInBackground always returning a Schedule.
            onSuccess((Schedule) data);
        }

    }

    private void applyIntervalAndReminders() {
        dataModel.setPlanInterval(intervalWidget.getInterval());

        if (settingsView.isReminderEnabled()) {
            dataModel.setDefaultReminders(settingsView.getReminders());
        } else {
            // A disabled reminder switch clears the default reminders instead of leaving the old
            // ones.
            dataModel.setDefaultReminders((List<Reminder>) null);
        }
    }
}
