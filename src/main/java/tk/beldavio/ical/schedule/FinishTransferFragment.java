/*
 * Creates or edits a transfer schedule that copies events from a source calendar to a destination
 * calendar. The calendars, reminders and import and export configurations are held in fields. They
 * come either from a schedule in the arguments or from a bundle (the arguments, or the result of
 * the extras TransferFragment picker under request code 917). Saving needs both calendars and goes
 * through intervalWidget.confirmInterval with a TransferConfirmListener. saveTransfer then reuses
 * or creates the schedule, and checkAndSave copies the fields into it and starts SaveTransferTask.
 * On success the job is retriggered, the interval is kept as a default and the schedule
 * TransferFragment is opened.
 */
package tk.beldavio.ical.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.fragments.extras.TransferFragment;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.views.IntervalWidget;
import tk.beldavio.ical.views.NameView;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.icalimportexport.R;

public class FinishTransferFragment extends BaseCalendarFragment implements View.OnClickListener {
    private View saveButton;

    private Preferences dataModel;

    private Schedule schedule;

    private TextView calendarsText;

    private IntervalWidget intervalWidget;

    private View sourceChangeButton;

    private AndroidCalendar sourceCalendar;

    private AndroidCalendar destCalendar;

    /**
     * The reminders and both configurations are set by updateViews or readArguments and copied
     * into the schedule by checkAndSave.
     */
    private ArrayList<Reminder> reminders;

    private ImportConfiguration importConfiguration;

    private ExportConfiguration exportConfiguration;
    private NameView nameView;

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_schedule_transfer_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    /**
     * Back always opens the schedule-package TransferFragment by class, not the previous screen.
     */
    @Override
    public void navigateBack() {
        navigateTo(tk.beldavio.ical.schedule.TransferFragment.class);
    }


    /**
     * A calendar that is null is shown with the does-not-exist error text instead of a name, and
     * each label is set in bold through HTML.
     */
    private void updateCalendarsText() {
        String source = getString(R.string.activity_transfer_source_calendar);
        String dest = getString(R.string.activity_transfer_destination_calendar);

        String sourceCalName = sourceCalendar != null ? sourceCalendar.getName() : getString(R.string.error_calendar_does_not_exist);
        String destCalName = destCalendar != null ? destCalendar.getName() : getString(R.string.error_calendar_does_not_exist);

        calendarsText.setText(HtmlText.fromHtml("<b>" + source + ":</b><br>" + sourceCalName + "<br><b>" + dest + ":</b><br>" + destCalName));
    }

    /**
     * Only editing passes a schedule. For a new transfer, the arguments must instead hold the keys
     * that readArguments expects.
     */
    public static Bundle createArguments(final Schedule schedule) {
        final Bundle result = new Bundle();
        result.putSerializable("schedule", schedule);
        return result;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_finish_tranfer_schedule, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.dataModel = PreferenceStore.getInstance(getActivity());
        this.schedule = (Schedule) getArguments().getSerializable("schedule");

        calendarsText = (TextView) view.findViewById(R.id.fragment_finish_transfer_schedule_calendars);

        intervalWidget = (IntervalWidget) view.findViewById(R.id.fragment_finish_import_interval);

        sourceChangeButton = view.findViewById(R.id.fragment_finish_transfer_source_change_button);
        saveButton = view.findViewById(R.id.fragment_finish_import_schedule_save_button);

        nameView = (NameView) view.findViewById(R.id.view_name);

        sourceChangeButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        updateViews();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results for 917 are handled here even when cancelled; a cancel leaves the current
        // selection as it is. Only RESULT_OK reloads the fields from the returned extras.
        if (requestCode == 917) {
            if (resultCode == Activity.RESULT_OK) {
                readArguments(data.getExtras());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void updateViews() {
        // Editing takes the calendars, reminders and configurations from the schedule. A new
        // transfer uses the preferred interval and reads the rest from the arguments.
        if (schedule != null) {
            sourceCalendar = schedule.getCalendar();
            destCalendar = schedule.getDestinationCalendar();
            reminders = schedule.getReminders();
            importConfiguration = schedule.getConfiguration();
            exportConfiguration = schedule.getExportConfiguration();

            intervalWidget.setInterval(schedule.getInterval(), DateUtils.MINUTE_IN_MILLIS * 10);
            nameView.setName(schedule.getName());
            updateCalendarsText();
        } else {
            intervalWidget.setInterval(dataModel.getPlanInterval(), DateUtils.MINUTE_IN_MILLIS * 10);

            readArguments(getArguments());
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Only the superclass state is saved. On recreation, updateViews reloads from the schedule
        // or the original arguments.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(final View view) {
        ClickDebouncer.disableTemporarily(view);

        if (view == saveButton) {

            // With a calendar missing, hasCalendars shows an info dialog and the interval
            // confirmation never starts.
            if (hasCalendars()) {
                intervalWidget.confirmInterval(new TransferConfirmListener(this));
            }
        } else if (view == sourceChangeButton) {
            // The picker is opened with the current calendars, reminders and configurations so
            // that it starts from the present choice. Request code 917 must match
            // onActivityResult.
            final Bundle bundle = TransferFragment.createArgumentsWithFlags(false, true, sourceCalendar, destCalendar, reminders, importConfiguration,
                    exportConfiguration);
            getStartActivity().startFragment(TransferFragment.class, bundle, 917, true);
        }
    }

    /**
     * An existing schedule keeps its type and flags. A new one uses the transfer notification and
     * store-overview preferences, a fixed false for its third flag, and the TRANSFER type.
     */
    final void saveTransfer() {
        if (schedule != null) {
            checkAndSave(schedule);
        } else {
            final Schedule esched = new Schedule(dataModel.isNotificationsTransfer(), dataModel.isErrorNotificationsTransfer(), false,
                    dataModel.isStoreOverviewPlannedTransfer());
            esched.setType(Schedule.TYPE.TRANSFER);

            checkAndSave(esched);
        }
    }

    private boolean hasCalendars() {
        if (sourceCalendar == null || destCalendar == null) {
            DialogFactory.showInfoDialog(getString(R.string.fragment_finish_transfer_schedule_error), getContext());
            return false;
        }

        return true;
    }

    /**
     * Keys that are absent leave the calendars, reminders or import configuration null. The export
     * configuration falls back to a default through fromBundleOrDefault. The text is refreshed
     * afterwards so it shows the new calendars.
     */
    private void readArguments(final Bundle savedInstanceState) {
        sourceCalendar = (AndroidCalendar) savedInstanceState.getSerializable("androidCalendarSource");
        destCalendar = (AndroidCalendar) savedInstanceState.getSerializable("androidCalendarDest");
        reminders = (ArrayList<Reminder>) savedInstanceState.getSerializable("transferImportReminder");
        importConfiguration = (ImportConfiguration) savedInstanceState.getSerializable("transferImportSettings");
        exportConfiguration = ExportConfiguration.fromBundleOrDefault(savedInstanceState);

        updateCalendarsText();
    }

    /**
     * Both calendars must be non-null here; onClick ensures this through hasCalendars before the
     * save flow starts. The network type is fixed to NONE because this screen has no network
     * widget.
     */
    private void checkAndSave(final Schedule schedule) {
        schedule.setCalendarId(sourceCalendar.getId());
        schedule.setDestinationCalendarId(destCalendar.getId());
        schedule.setConfiguration(importConfiguration);
        schedule.setExportConfiguration(exportConfiguration);
        schedule.setReminders(reminders);
        schedule.setInterval(intervalWidget.getInterval());
        schedule.setNetworkType(NetworkTypeWidget.NETWORK_TYPE.NONE);

        schedule.setName(nameView.getName());

        new SaveTransferTask().startTask(schedule);
    }

    private class SaveTransferTask extends BaseProgressTask {
        private SaveTransferTask() {
            super(FinishTransferFragment.this, FinishTransferFragment.this.getLoadingPanel());
        }

        /**
         * The job is retriggered with the next run time from computeNextRun, and then the interval
         * is stored as the default.
         */
        protected void onSuccess(final Schedule data) {
            super.onSuccess(data);
            JobService.retriggerJob("FinTraSched", getContext(), JobService.whoFromSchedule(data).setNextSync(data.computeNextRun()));

            applyInterval();

            FinishTransferFragment.this.navigateTo(tk.beldavio.ical.schedule.TransferFragment.class);
        }

        @Override
        protected void onSuccess(final Object data) {
            // Forwards the untyped callback to the Schedule overload; doInBackground always
            // returns the Schedule it was given.
            onSuccess((Schedule) data);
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

    }

    /**
     * Unlike the import screen, only the interval becomes a default; reminders are left untouched.
     */
    private void applyInterval() {
        dataModel.setPlanInterval(intervalWidget.getInterval());
    }
}
