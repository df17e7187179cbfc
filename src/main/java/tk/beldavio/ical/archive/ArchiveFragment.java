/*
 * Screen that archives the top calendar through a credential input adapter, using a day chosen in
 * a date picker and an export configuration, and then offers to delete from the calendar. A start
 * click saves these choices to preferences and runs the local ArchiveTask write check, which
 * starts a ProcessTask. That task's onArchive callback returns to processArchive, which may fire
 * an email intent and then leads through two confirmation dialogs to a CalendarEventsDeleteTask.
 * Both tasks are started through startProcessing with a back stack from createArchiveTask, and
 * buildResultIntent supplies providers that rebuild them through createProcessTask and
 * createDeleteTask.
 */
package tk.beldavio.ical.archive;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

import tk.beldavio.icalimportexport.R;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.dashboard.DetachedProcessingFragment;
import tk.beldavio.ical.dashboard.InsertCallbacks;
import tk.beldavio.ical.fragments.extras.ExtrasFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;
import tk.beldavio.ical.tasks.CalendarEventsDeleteTask;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.EmailIntentClickListener;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.tools.backstack.BackStack;
import tk.beldavio.ical.views.ExportSettingsView;
import tk.beldavio.ical.views.io.InternetFavoriteView;

public class ArchiveFragment extends DetachedProcessingFragment implements View.OnClickListener, InsertCallbacks {
    /**
     * Set in onCreate, before onViewCreated calls restoreState, which reads last-used values from
     * it.
     */
    private Preferences settings;

    private InternetFavoriteView inputView;

    private DatePicker datePicker;
    private View startButton;
    private ExportSettingsView exportSettingsView;

    /**
     * These keys must match the ones read in restoreState and written in onSaveInstanceState().
     */
    public static Bundle createArguments(CredentialInputAdapter adapter, long time) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("archiveAdapter", adapter);
        // restoreState treats a time of 0 as absent and falls back to the stored last archive
        // time.
        arguments.putLong("archiveTime", time);
        return arguments;
    }

    @Override
    protected String getTitle() {
        return this.getString(R.string.fragment_archive_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    // Start of the day selected in the date picker, in local time.
    final long getSelectedTime() {
        // Time-of-day fields are cleared and the date fields are overwritten, so only the default
        // timezone and the picker's year, month and day decide the result. DatePicker months are
        // zero-based like Calendar.MONTH, so no adjustment is needed.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.YEAR, this.datePicker.getYear());
        calendar.set(Calendar.MONTH, this.datePicker.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, this.datePicker.getDayOfMonth());
        return calendar.getTimeInMillis();
    }

    // Restores from the given bundle, falling back to the last used values stored in the preferences.
    private void restoreState(Bundle savedInstanceState) {
        // A time of 0 and null values mark entries not found, which triggers the preference
        // fallbacks below.
        long time = 0L;
        ExportConfiguration configuration = null;
        CredentialInputAdapter adapter = null;
        if (savedInstanceState != null) {
            time = savedInstanceState.getLong("archiveTime", 0L);
            if (time != 0L) {
                this.setPickerDate(time);
            }

            adapter = (CredentialInputAdapter) savedInstanceState.getSerializable("archiveAdapter");
            configuration = ExportConfiguration.fromBundle(savedInstanceState, false);
        }

        if (adapter == null) {
            adapter = this.settings.getLastArchiveAdapter();
        }

        if (time == 0L) {
            time = this.settings.getLastArchiveTime();
        }

        if (configuration == null) {
            // -1 means no archive-specific flags were stored, so the general default export flags
            // are used instead. The int is the one saveSettings wrote with
            // ExportConfiguration.toFlags.
            int withDueDate = this.settings.getLastArchiveExportSettings();
            if (withDueDate == -1) {
                withDueDate = this.settings.getDefaultExportSettings();
            }

            configuration = new ExportConfiguration(withDueDate);
        }

        // If neither the bundle nor the preferences yield an adapter, the input view keeps
        // whatever it already has.
        if (adapter != null) {
            this.inputView.setBasicInputAdapter(adapter);
        }

        // A time that is still 0 leaves the picker on the yesterday default set in onViewCreated.
        if (time != 0L) {
            this.setPickerDate(time);
        }

        this.exportSettingsView.setExportConfiguration(configuration);
    }

    /**
     * Converts millis in the default timezone into the picker's year, zero-based month and day,
     * dropping the time of day.
     */
    private void setPickerDate(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        this.datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private void startArchive() {
        CredentialInputAdapter adapter = this.inputView.getBasicInputAdapter();
        // Without an adapter from the input view nothing runs and nothing is saved.
        if (adapter == null) {
           return;
        }

        long time = this.getSelectedTime();
        ExportConfiguration exportSettings = this.exportSettingsView.getExportConfiguration();
        // Choices are stored before the task starts, so a later restoreState without a bundle
        // picks them up whatever the run's outcome.
        this.saveSettings(adapter, time, exportSettings);

        // The top calendar and adapter are passed twice: once for CalendarWriteAction's
        // constructor and once as the values onWriteAllowed forwards to the process task.
        AndroidCalendar topCalendar = this.getTopCalendar();
        (new ArchiveTask(this, adapter, topCalendar, this, this.getLoadingPanel(), time, topCalendar, adapter, exportSettings)).startCheck();
    }

    private void saveSettings(CredentialInputAdapter adapter, long time, ExportConfiguration settings) {
        this.settings.saveLastArchive(adapter);
        this.settings.setLastArchiveTime(time);
        this.settings.setLastArchiveExportSettings(settings.toFlags());
    }

    /**
     * Used both when an archive starts and by ProcessTaskProvider, so each path gets a ProcessTask
     * whose onArchive calls back into processArchive.
     */
    final tk.beldavio.ical.tasks.ArchiveTask createProcessTask() {
        return new ProcessTask(this, this, this.getLoadingPanel());
    }

    /**
     * Used by DeleteConfirmListener to start deletion and by DeleteTaskProvider to rebuild the
     * task.
     */
    final CalendarEventsDeleteTask createDeleteTask() {
        return new CalendarEventsDeleteTask(this, this.getLoadingPanel());
    }

    @Override
    public void onResume() {
        // Pushes the current top calendar into the input view on every resume, not only in
        // onViewCreated.
        this.inputView.setCalendar(this.getTopCalendar());
        super.onResume();
    }

    @Override
    public void setTopCalendar(AndroidCalendar calendar) {
        super.setTopCalendar(calendar);
        // setTopCalendar can be reached before onViewCreated assigns inputView, hence the null
        // check.
        if (this.inputView != null) {
            this.inputView.setCalendar(calendar);
        }

    }

    @Override
    protected ServiceTransmitter.TransmitterTask[] buildResultIntent() {
        // Each provider is paired with the task class it rebuilds, and its createTask calls back
        // into this fragment.
        return new ServiceTransmitter.TransmitterTask[]{new ProcessTaskProvider(this, tk.beldavio.ical.tasks.ArchiveTask.class), new DeleteTaskProvider(this, CalendarEventsDeleteTask.class)};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onViewCreated, because restoreState reads from settings.
        this.settings = PreferenceStore.getInstance(this.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.datePicker = (DatePicker) view.findViewById(R.id.fragment_archive_datepicker);
        // The picker defaults to yesterday, and restoreState below overrides this when a time was
        // saved, passed in the arguments or stored in preferences.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        this.datePicker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        this.startButton = view.findViewById(R.id.fragment_archive_start);
        ((TextView) view.findViewById(R.id.fragment_archive_description)).setText(HtmlText.fromHtml(this.getString(R.string.fragment_archive_description)));
        this.inputView = (InternetFavoriteView) view.findViewById(R.id.fragment_archive_input_view);
        this.inputView.attach(this.getStartActivity(), this, this.getLoadingPanel());
        this.inputView.enableExport();
        this.inputView.setCalendar(this.getTopCalendar());
        // inputView and exportSettingsView must both be assigned before restoreState, which writes
        // into both.
        this.exportSettingsView = (ExportSettingsView) view.findViewById(R.id.fragment_archive_export_settings);
        this.startButton.setOnClickListener(this);
        // With no saved state, the bundle from getArguments() is read with the same keys.
        this.restoreState(savedInstanceState == null ? this.getArguments() : savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_archive, container, false);
    }

    @Override
    public void onClick(View view) {
        // Every click reaching this listener is debounced before the view is checked.
        ClickDebouncer.disableTemporarily(view);
        if (view == this.startButton) {
            this.startArchive();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The input view gets the first claim on menu items, and anything it does not handle goes
        // to the superclass.
        return this.inputView.onMenuItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        this.inputView.inflateMenu(menu, menuInflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Results for this request code belong to the input view.
        if (requestCode == 1023) {
            this.inputView.handleActivityResult(resultCode, resultData);
        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match createArguments, so restoreState reads saved state and fragment arguments
        // the same way. The export configuration adds its own entries through saveToBundle.
        outState.putSerializable("archiveAdapter", this.inputView.createAdapter(false, true));
        outState.putLong("archiveTime", this.getSelectedTime());
        this.exportSettingsView.getExportConfiguration().saveToBundle(outState);
    }

    /**
     * Reached from ProcessTask.onArchive, and records the adapter as the last export. For an EMAIL
     * adapter, the email intent is launched first by calling EmailIntentClickListener directly
     * with a null dialog. Both adapter types then go to the delete confirmation.
     */
    final void processArchive(NavigationActivity activity, AndroidCalendar calendar, CountingProcessListener listener, CredentialInputAdapter adapter) {
        PreferenceStore.getInstance(this.getContext()).saveLastExport(adapter);
        if (adapter.getType() == CredentialInputAdapter.TYPE.EMAIL) {
            (new EmailIntentClickListener(activity, adapter)).onClick((DialogInterface) null, 0);
            this.confirmDelete(listener, calendar, adapter);
        } else {
            this.confirmDelete(listener, calendar, adapter);
        }

    }

    private void confirmDelete(CountingProcessListener listener, AndroidCalendar calendar, CredentialInputAdapter adapter) {
        // This is the first of two confirmations: its positive button runs ArchiveConfirmListener,
        // which opens the second, so deletion needs two accepts.
        DialogFactory.createConfirmDialog(this.getContext(), R.string.dialog_archive_dialog_delete_title, R.string.dialog_archive_dialog_delete_message, R.string.dialog_archive_dialog_delete_delete, 17039360, new ArchiveConfirmListener(this, calendar, listener, adapter), (DialogInterface.OnClickListener) null);
    }

    /**
     * Builds a back stack of ExtrasFragment followed by an ArchiveFragment whose arguments carry
     * the adapter, the day and the base and top calendars. Because the keys match restoreState,
     * that fragment reopens with the same adapter and day.
     */
    final BackStack createArchiveTask(CredentialInputAdapter adapter, long time) {
        Bundle arguments = createArguments(adapter, time);
        BaseCalendarFragment.putCalendars(arguments, this.getBaseCalendar(), this.getTopCalendar());
        BackStack backStack = new BackStack();
        backStack.addFragment(ExtrasFragment.class);
        backStack.addFragment(ArchiveFragment.class, arguments);
        return backStack;
    }
}
