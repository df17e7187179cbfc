/*
 * Reads an input adapter and flags from its arguments, fills the settings view from either the
 * stored one-click settings or the default settings, and starts work from three buttons. Insert
 * first passes an access-level check and an attendee check, then runImport stores the settings and
 * either opens an event selection or hands an ImportCalendarTask to startProcessing. When
 * filtering is checked, the selection result comes back through onActivityResult with a uid filter
 * before the task starts. Results of started tasks come back through the tasks from
 * buildResultIntent.
 */
package tk.beldavio.ical.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;
import tk.beldavio.ical.tasks.DeleteAndReimportTask;
import tk.beldavio.ical.tasks.ImportCalendarTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.backstack.BackStack;
import tk.beldavio.ical.views.InsertSettingsView;
import tk.beldavio.icalimportexport.R;

/**
 * Shows the import settings for an input and starts importing, previewing or
 * deleting and reimporting its events.
 */
public class InsertFragment extends DetachedProcessingFragment implements View.OnClickListener, InsertCallbacks {
    /**
     * The log.
     */
    static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.InsertFragment");
    /**
     * Request code of the event selection before an import.
     */
    private static final int EVENTSELECTIONKEY = 101;
    /**
     * Request code of the event selection before deleting and reimporting.
     */
    private static final int SELECTIONKEY = 102;
    /**
     * The input adapter the events are read from.
     */
    CredentialInputAdapter inputAdapter;

    /**
     * The insert button.
     */
    private View insertButton;
    /**
     * The view button runs ShowEventImportTask with the current configuration instead of starting
     * an import.
     */
    private View viewButton;
    /**
     * The remove button opens the remove-events dialog with an ImportStartListener.
     */
    private View removeButton;
    /**
     * The settings view.
     */
    InsertSettingsView settingsView;
    /**
     * Read from the "oneClickCall" argument; together with the stored one-click flag it selects
     * the one-click setup in onViewCreated.
     */
    private boolean oneClickCall;
    /**
     * When checked, import and delete-and-reimport first go through an event selection; it is
     * unchecked and hidden when isInSchedule is true.
     */
    private CheckBox filterCheckBox;
    /**
     * Read from the "streamProcessing" argument and copied into every configuration built by
     * buildImportConfiguration.
     */
    private boolean streamProcessing;

    /**
     * Set in onViewCreated, so every method that reads or writes settings must run after the view
     * is created.
     */
    Preferences preferences;

    /**
     * Builds the configuration on each call from the settings view, then sets stream processing
     * from the argument, turns error recovery on and takes event filtering from the checkbox.
     */
    private ImportConfiguration buildImportConfiguration() {
        final ImportConfiguration config = settingsView.getImportConfiguration();
        config.setUseStreamProcessing(streamProcessing);
        config.setUseErrorRecovery(true);
        config.setUseFilterEvents(filterCheckBox.isChecked());
        return config;
    }

    /**
     * True when reminders are off, or when they are on and valid; with reminders on but invalid,
     * insert and view clicks are ignored.
     */
    public boolean canStart() {
        return !settingsView.isReminderEnabled() || settingsView.isReminderValid();

    }

    /**
     * Shows a dialog first if attendees are to be imported into a writable calendar,
     * else starts the import right away.
     *
     * @param credentialInputAdapter
     */
    void confirmThenImport(final CredentialInputAdapter credentialInputAdapter) {
        final ImportConfiguration config = buildImportConfiguration();
        // The attendee dialog appears only when the top calendar is writable and attendees are to
        // be imported; its positive path runs runImport through ImportDialogClickListener.
        if (!getTopCalendar().isReadOnly() && config.getUseAttendees()) {
            DialogFactory.showAttendeesImportDialog(getActivity(), new ImportDialogClickListener(this, credentialInputAdapter), new ImportConfirmListener(this, config, credentialInputAdapter));
        } else {
            runImport(credentialInputAdapter);
        }
    }

    /**
     * Used both for direct imports and for imports started after an event selection.
     */
    final ImportCalendarTask createTask() {
        return new ImportCompletionTask(this, this, getLoadingPanel());
    }

    /**
     * Stores the reminders and other user settings.
     */
    private void storeSettings() {
        if (settingsView.isReminderEnabled()) {
            preferences.setDefaultReminders(settingsView.getReminders());
        } else {
            // Passing null clears the stored default reminders; the cast selects the List overload
            // for the null argument.
            preferences.setDefaultReminders((List<Reminder>) null);
        }

        preferences.setDefaultImportConfiguration(buildImportConfiguration());
    }

    /**
     * Turns one-click import on and stores the configuration, reminders, auto-close flag and top
     * calendar as one-click settings, which onViewCreated reads back on a later one-click call.
     */
    private void saveCalendarSettings() {
        preferences.setOneclickImport(true);
        preferences.setOneClickAutoClose(settingsView.isOneClickAutoClose());

        preferences.setOneClickImportConfiguration(buildImportConfiguration());
        if (settingsView.isReminderEnabled()) {
            preferences.setOneClickReminders(settingsView.getReminders());
        } else {
            preferences.setOneClickReminders((List<Reminder>) null);
        }

        preferences.setOneClickCalendar(getTopCalendar());
    }

    private void startRemoving() {
        DialogFactory.showRemoveEventsDialog(getActivity(), new ImportStartListener(this));
    }

    /**
     * With filtering on, the selection returns under SELECTIONKEY and onActivityResult then starts
     * DeleteAndReimportTask with a uid filter; otherwise the task starts at once without a filter.
     */
    void startAdapterTask(CredentialInputAdapter adapter) {
        if (filterCheckBox.isChecked()) {
            startSelection(inputAdapter, SELECTIONKEY);
        } else {
            startProcessing(new DeleteAndReimportTask(this, getLoadingPanel()), DeleteAndReimportTask.createArguments(adapter, getTopCalendar(), buildImportConfiguration()), createTaskArguments(adapter));
        }
    }

    private void startConfiguredTask(final CredentialInputAdapter task) {
        new ShowEventImportTask(this, this, getLoadingPanel(), buildImportConfiguration()).startTask(task);
    }

    /**
     * Continues a one-click call: an id of 0 starts nothing, any other id loads the calendars with
     * progress and hands them to AutoImportCallback.
     */
    private void resumeTask() {
        final LoadingPanelView panel = getLoadingPanel();
        final long calId = preferences.getOneClickCalendarId();
        if (calId != 0) {
            getController().requestCalendarsWithProgress(new AutoImportCallback(this, calId), panel, new app.task.FragmentContinueCheck(this));
        }
    }

    /**
     * Null when reminders are disabled, so the import task gets no reminders.
     */
    private ArrayList<Reminder> getSelectedReminders() {
        return settingsView.isReminderEnabled() ? settingsView.getReminders() : null;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_insert_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public void onClick(final View v) {
        // Disables the clicked view for a short time so a double tap cannot start a task twice.
        ClickDebouncer.disableTemporarily(v);
        if (v == insertButton || v == viewButton) {
            if (canStart()) {
                settingsView.showTagKeyboard();

                if (v == insertButton) {
                    confirmAccessAndRun(inputAdapter);
                } else {
                    startConfiguredTask(inputAdapter);
                }
            }
        } else if (v == removeButton) {
            startRemoving();
        }
    }

    /**
     * Asks for confirmation first if the target calendar only has read access.
     *
     * @param credentialInputAdapter The adapter
     */

    void confirmAccessAndRun(final CredentialInputAdapter credentialInputAdapter) {
        // A calendar with only read access needs one more confirmation, so an insert can pass two
        // dialogs before runImport is reached.
        if (getTopCalendar().getAccessLevel() == AndroidCalendar.AccessLevel.READ) {
            DialogFactory.showAccessLevelConfirmDialog(getContext(), getTopCalendar(), new CredentialSubmitListener(this, credentialInputAdapter), new InsertDialogClickListener(this));
        } else {
            confirmThenImport(credentialInputAdapter);
        }
    }

    @Override
    protected ServiceTransmitter.TransmitterTask[] buildResultIntent() {
        // ExportProcessTask handles results of ImportCalendarTask and ImportProcessTask handles
        // those of DeleteAndReimportTask; the base class passes these to restore and attach calls.
        return new ServiceTransmitter.TransmitterTask[]{ new ExportProcessTask(this, ImportCalendarTask.class), new ImportProcessTask(this, DeleteAndReimportTask.class),

        };
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // settingsView is null before onViewCreated; otherwise the reminder calendar follows the
        // current top calendar.
        if (settingsView != null) {
            settingsView.setReminderCalendar(getTopCalendar());
        }
    }

    /**
     * The back stack given to startProcessing holds an InputFragment for the adapter and then this
     * fragment with a new bundle built from its own arguments.
     */
    private BackStack createTaskArguments(CredentialInputAdapter credentialInputAdapter) {
        final BackStack arguments = new BackStack();
        arguments.addFragment(InputFragment.class, InputFragment.createArguments(true, getTopCalendar(), false, credentialInputAdapter));
        arguments.addFragment(InsertFragment.class, new Bundle(getArguments()));
        return arguments;
    }

    /**
     * Stores the settings and starts the import, after an event selection if
     * filtering is enabled.
     *
     * @param credentialInputAdapter
     */
    void runImport(final CredentialInputAdapter credentialInputAdapter) {
        // In one-click mode the one-click settings are saved and the task gets auto-close set;
        // otherwise only the defaults are stored.
        final boolean withAutoClose = settingsView.isOneClick();
        if (withAutoClose) {
            saveCalendarSettings();
        } else {
            storeSettings();
        }

        // The selection returns under EVENTSELECTIONKEY, and onActivityResult then starts the
        // import with the chosen uids.
        if (filterCheckBox.isChecked()) {
            startSelection(inputAdapter, EVENTSELECTIONKEY);
        } else {
            startProcessing(createTask(), ImportCalendarTask.createArguments(credentialInputAdapter, getTopCalendar(), getSelectedReminders(), buildImportConfiguration(), withAutoClose), createTaskArguments(credentialInputAdapter));
        }
    }

    /**
     * Adds the keys that onViewCreated reads with a default of false: "oneClickCall" and
     * "useMainLoadingPanel".
     */
    public static Bundle createArguments(CredentialInputAdapter inputAdapter, AndroidCalendar androidCalendar, boolean userPressedOneClick, boolean useMainLoadingPanel, boolean useStreamProcessing) {
        Bundle bundle = createBaseArguments(inputAdapter, androidCalendar, useStreamProcessing);
        bundle.putBoolean("oneClickCall", userPressedOneClick);
        bundle.putBoolean("useMainLoadingPanel", useMainLoadingPanel);

        return bundle;
    }

    /**
     * Writes the "input" and "streamProcessing" keys; onViewCreated reads "input" back as a
     * CredentialInputAdapter.
     */
    public static Bundle createBaseArguments(BasicInputAdapter inputAdapter, AndroidCalendar androidCalendar, boolean useStreamProcessing) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("input", inputAdapter);
        bundle.putBoolean("streamProcessing", useStreamProcessing);

        return bundle;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_insert, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preferences = PreferenceStore.getInstance(getActivity());

        // Reads the arguments without a null check, so this fragment must be created with
        // arguments from createArguments or createBaseArguments.
        inputAdapter = (CredentialInputAdapter) getArguments().getSerializable("input");
        oneClickCall = getArguments().getBoolean("oneClickCall", false);
        streamProcessing = getArguments().getBoolean("streamProcessing", false);

        insertButton = view.findViewById(R.id.fragment_insert_startinserting);
        removeButton = view.findViewById(R.id.fragment_insert_startremoving);
        viewButton = view.findViewById(R.id.fragment_insert_viewinsert);
        filterCheckBox = (CheckBox) view.findViewById(R.id.fragment_insert_filter);
        if (isInSchedule()) {
            filterCheckBox.setChecked(false);
            filterCheckBox.setVisibility(View.GONE);
        }
        settingsView = (InsertSettingsView) view.findViewById(R.id.fragment_insert_insert_widget);
        settingsView.setInputType(inputAdapter.getType());

        insertButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        viewButton.setOnClickListener(this);

        // Skipped when a transmitter state is to be restored, so recreating the fragment does not
        // start the one-click import a second time.
        if (oneClickCall && preferences.isOneclickImport() && !ServiceTransmitter.hasSavedState(getArguments(), savedInstanceState)) {
            // One-click import: set up the stored one-click settings and continue right away.
            final ImportConfiguration config = preferences.getOneClickImportConfiguration();
            filterCheckBox.setChecked(config.getUseFilterEvents());
            settingsView.setup(this, preferences.getOneClickReminders(), config, true, true, preferences.isOneClickAutoClose());
            resumeTask();
        } else {
            final ImportConfiguration config = preferences.getDefaultImportConfiguration();
            filterCheckBox.setChecked(config.getUseFilterEvents());
            // Purge and file deletion after import are turned off in the configuration used for a
            // manual import, whatever the stored defaults hold.
            config.setPurge(false);
            config.setDeleteFileAfterImport(false);
            settingsView.setup(this, preferences.getDefaultReminders(), config, oneClickCall, false, false);
        }

        // When the caller asked for the main loading panel, the activity's loading view is hidden
        // once this screen is set up.
        if (getArguments().getBoolean("useMainLoadingPanel", false)) {
            getStartActivity().getLoadingView().hide();
        }
    }

    /**
     * The request code comes back in onActivityResult and decides whether an import or a
     * delete-and-reimport follows the selection.
     */
    private void startSelection(final CredentialInputAdapter credentials, final int requestCode) {
        new ShowEventsImportTask(this, this, getLoadingPanel(), buildImportConfiguration(), requestCode).startTask(credentials);
    }

    /**
     * Unlicensed users get the donate dialog when it is due and the buy count grows either way;
     * the activity finishes directly only after a successful insert and, while the dialog is
     * shown, that choice goes to DialogDismissListener.
     */
    void finishTask(boolean insertSuccessful, NavigationActivity activity) {
        if (!activity.isLicensed()) {
            if (preferences.shouldShowBuyPrompt()) {
                DialogFactory.showDonateDialog(activity, activity.createDefaultUnlockListener(), activity.createDefaultDonateListener(), new DialogDismissListener(this, insertSuccessful, activity));
                preferences.incrementBuyCount();
            } else {
                preferences.incrementBuyCount();
                if (insertSuccessful) {
                    activity.finishDirectly();
                }
            }
        } else if (insertSuccessful) {
            activity.finishDirectly();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that is not RESULT_OK starts nothing; other request codes go to the superclass.
        if (requestCode == EVENTSELECTIONKEY || requestCode == SELECTIONKEY) {
            if (resultCode == Activity.RESULT_OK) {
                final ImportConfiguration configuration = buildImportConfiguration();
                Set<Integer> ids = new HashSet<Integer>();

                // Duplicate uids collapse in the set; for example a selection of 3, 3 and 7 gives
                // the filter {3, 7}.
                if (data != null && data.hasExtra("selection")) {
                    int[] uids = data.getIntArrayExtra("selection");
                    for (int uid : uids) {
                        ids.add(uid);
                    }
                }

                // A missing or empty selection only shows a toast and starts no task.
                if (ids.isEmpty()) {
                    Toast.makeText(getContext(), R.string.fragment_insert_no_selection, Toast.LENGTH_LONG).show();
                } else {
                    configuration.setUidFilter(ids);
                    if (requestCode == EVENTSELECTIONKEY) {
                        startProcessing(createTask(), ImportCalendarTask.createArguments(inputAdapter, getTopCalendar(), getSelectedReminders(), configuration, settingsView.isOneClick()), createTaskArguments(inputAdapter));
                    } else {
                        startProcessing(new DeleteAndReimportTask(this, getLoadingPanel()), DeleteAndReimportTask.createArguments(inputAdapter, getTopCalendar(), configuration), createTaskArguments(inputAdapter));
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
