/*
 * Lets the user pick a source and a destination calendar plus import and export settings. It then
 * either copies events between them through a TransferTask or, when opened inside a schedule,
 * hands the chosen values on without running anything. onViewCreated reads the inSchedule and
 * isRoot arguments, restores settings from saved state or arguments, and requests the calendar
 * list. onCalendarsLoaded then applies the restored selection once. The start button checks that
 * the two calendars differ, confirms write access and attendee import, and reaches runTransfer,
 * which stores the flags as the last transfer settings. Saved state, arguments and result bundles
 * all use the same keys, so restoreState can read any of them.
 */
package tk.beldavio.ical.fragments.extras;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.task.FragmentContinueCheck;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.dashboard.DetachedProcessingFragment;
import tk.beldavio.ical.schedule.FinishTransferFragment;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;
import tk.beldavio.ical.tasks.TransferTask;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.backstack.BackStack;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;
import tk.beldavio.ical.views.CalendarView;
import tk.beldavio.ical.views.ExportSettingsView;
import tk.beldavio.ical.views.InsertSettingsView;
import tk.beldavio.icalimportexport.R;

public class TransferFragment extends DetachedProcessingFragment implements View.OnClickListener, CalendarManager.CalendarsCallback {
    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.fragments.extras.TransferFragment");

    private CalendarView sourceCalendarView;
    CalendarView destinationCalendarView;
    private FloatingActionButton startButton;

    InsertSettingsView insertSettingsView;

    private ExportSettingsView exportSettingsView;

    private AndroidCalendar sourceCalendar;
    private AndroidCalendar destinationCalendar;
    /**
     * Copied from the inSchedule argument. When true, starting finishes with the selection instead
     * of running the transfer.
     */
    private boolean inSchedule2;
    /**
     * Copied from the isRoot argument. It decides whether a schedule result opens
     * FinishTransferFragment or is returned to the caller as an Intent.
     */
    private boolean isRoot;

    /**
     * Set in onCreate from PreferenceStore. It supplies the last and default transfer flags, and
     * saveSettings writes to it.
     */
    private Preferences settings;

    /**
     * Set to true in onViewCreated and cleared by applyCalendarList. This way the restored
     * selection is applied only to the first calendar list loaded after the view is created, and
     * later reloads keep the current picks.
     */
    private boolean pendingCalendarRestore = false;

    /**
     * Dismissing the dialog calls navigateBack, so the user leaves a screen that has no usable
     * calendars.
     */
    private void showNoCalendarsError() {
        DialogFactory.showInfoDialog(getString(R.string.activity_transfer_error_no_calendars), getActivity(),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        navigateBack();
                    }
                });
    }

    /**
     * The bundle is either the saved instance state or the fragment arguments, which share keys,
     * and it may be null. Any configuration missing from it falls back to the last transfer flags,
     * then to the defaults.
     */
    private void restoreState(Bundle savedInstanceState) {
        int flags;

        ImportConfiguration importConfiguration = null;
        ExportConfiguration exportConfiguration = null;
        ArrayList<Reminder> reminderArray = null;

        if (savedInstanceState != null) {
            sourceCalendar = (AndroidCalendar) savedInstanceState.getSerializable("androidCalendarSource");
            destinationCalendar = (AndroidCalendar) savedInstanceState.getSerializable("androidCalendarDest");

            importConfiguration = (ImportConfiguration) savedInstanceState.getSerializable("transferImportSettings");
            exportConfiguration = ExportConfiguration.fromBundle(savedInstanceState, false);
            reminderArray = (ArrayList<Reminder>) savedInstanceState.getSerializable("transferImportReminder");
        }

        if (exportConfiguration == null) {
            flags = settings.getLastTransferExportSettings();

            // -1 is treated as no stored value. For example, if getLastTransferExportSettings
            // returns -1, the flags come from getDefaultExportSettings instead.
            if (flags == -1) {
                flags = settings.getDefaultExportSettings();
            }

            exportConfiguration = new ExportConfiguration(flags);
        }

        if (importConfiguration == null) {
            flags = settings.getLastTransferImportSettings();

            if (flags == -1) {
                flags = settings.getDefaultImportConfiguration().toFlags();
            }

            importConfiguration = new ImportConfiguration(flags);
        }

        // Outside a schedule both purge options are forced off, whatever was restored or stored.
        if (!isInSchedule()) {
            exportConfiguration.setPurgeCalendarAfterTransfer(false);
            importConfiguration.setPurge(false);
        }

        insertSettingsView.setup(this, reminderArray, importConfiguration, false, false, false);
        insertSettingsView.setInputType(null);


        exportSettingsView.setExportConfiguration(exportConfiguration);
        exportSettingsView.showPurgeCalendar();
    }

    private void onStartClicked() {
        // A destination with READ access needs confirmation first. The other button calls
        // destinationCalendarView.onClick(null) instead of starting.
        if (destinationCalendarView.getCalendar().getAccessLevel() == AndroidCalendar.AccessLevel.READ) {
            DialogFactory.showAccessLevelConfirmDialog(getContext(), destinationCalendarView.getCalendar(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startTransfer();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            destinationCalendarView.onClick(null);
                        }
                    });
        } else {
            startTransfer();
        }
    }

    final void startTransfer() {
        // Returns without doing anything when reminders are on but the view reports them invalid.
        if (insertSettingsView.isReminderEnabled() &&
                !insertSettingsView.isReminderValid()) {
            return;
        }

        // These values are read into finals at the tap, so the dialog callbacks below use exactly
        // what was on screen then.
        final AndroidCalendar destinationCalendar = destinationCalendarView.getCalendar();
        final AndroidCalendar sourceCalendar = sourceCalendarView.getCalendar();
        final ImportConfiguration importConfiguration = insertSettingsView.getImportConfiguration();
        final ExportConfiguration exportConfiguration = exportSettingsView.getExportConfiguration();
        // reminders is null whenever reminders are disabled, and that null is passed on to
        // runTransfer.
        final ArrayList<Reminder> reminders = insertSettingsView.isReminderEnabled() ?
                insertSettingsView.getReminders() :
                null;
        // The attendee dialog appears only for a destination that is not read-only and has
        // attendee import on. Declining turns attendees off in both the configuration and the view
        // before making the same runTransfer call.
        if (!destinationCalendar.isReadOnly() && importConfiguration.getUseAttendees()) {
            DialogFactory.showAttendeesImportDialog(getActivity(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runTransfer(sourceCalendar, destinationCalendar, reminders, importConfiguration, exportConfiguration);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            importConfiguration.setUseAttendees(false);
                            insertSettingsView.setImportConfiguration(importConfiguration);
                            runTransfer(sourceCalendar, destinationCalendar, reminders, importConfiguration, exportConfiguration);
                        }
                    });


        } else {
            runTransfer(sourceCalendar, destinationCalendar, reminders, importConfiguration, exportConfiguration);
        }
    }

    final TransferTask createTransferTask() {
        // attachActivity routes to onResult for the buy prompt. onFinish requests the calendar
        // list again, which returns through onCalendarsLoaded, but the selection is no longer
        // replaced because pendingCalendarRestore is already false.
        return new TransferTask(this, getLoadingPanel()) {
            @Override
            protected void attachActivity(NavigationActivity activity) {
                TransferFragment.this.onResult(activity);
            }

            @Override
            protected void onFinish() {
                super.onFinish();
                getController().requestCalendarsWithProgress(TransferFragment.this, getLoadingPanel(), new FragmentContinueCheck(TransferFragment.this));
            }
        };
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_transfer_title);
    }

    @Override
    public void onClick(View v) {
        ClickDebouncer.disableTemporarily(v);

        if (v == startButton) {

            // The check compares the object references returned by the two views.
            if (sourceCalendarView.getCalendar() == destinationCalendarView.getCalendar()) {
                DialogFactory.showInfoDialog(getString(R.string.activity_transfer_error_same_calendar),
                        getActivity());
            } else {
                onStartClicked();
            }
        }
    }

    @Override
    public void onDataLoaded() {
        showNoCalendarsError();
    }

    @Override
    protected ServiceTransmitter.TransmitterTask[] buildResultIntent() {
        // The factory builds its task through createTransferTask, so recreated tasks keep the same
        // attachActivity and onFinish behavior.
        return new ServiceTransmitter.TransmitterTask[]
                {
                        new ServiceTransmitter.TransmitterTask<TransferTask>(TransferTask.class) {

                            @Override
                            public TransferTask createTask() {
                                return createTransferTask();
                            }
                        }
                };
    }


    /**
     * Keys match those read in onViewCreated. This overload takes inSchedule before isRoot, while
     * createArgumentsWithFlags takes isRoot first.
     */
    public static Bundle createArguments(boolean inSchedule, boolean isRoot) {
        Bundle args = new Bundle();

        args.putBoolean("inSchedule", inSchedule);
        args.putBoolean("isRoot", isRoot);

        return args;
    }

    public static Bundle createArgumentsWithFlags(boolean isRoot, boolean inSchedule, AndroidCalendar calendarFrom, AndroidCalendar calendarDest, ArrayList<Reminder> reminder,
                                                  ImportConfiguration importSettings, ExportConfiguration exportSettings) {
        // The calendar and settings keys are written first, then putAll adds the two boolean
        // flags.
        Bundle args = createArguments(calendarFrom, calendarDest, reminder, importSettings, exportSettings);

        args.putAll(createArguments(inSchedule, isRoot));

        return args;
    }

    /**
     * The bundle uses the keys restoreState reads. Unlike createArguments, it writes the reminder
     * key even when the list is null.
     */
    final void finishTransfer(AndroidCalendar calendarFrom, AndroidCalendar calendarDest, ArrayList<Reminder> reminder,
                        ImportConfiguration importSettings, ExportConfiguration exportSettings) {
        Bundle fragmentArgs = new Bundle();

        fragmentArgs.putSerializable("androidCalendarSource", calendarFrom);
        fragmentArgs.putSerializable("androidCalendarDest", calendarDest);
        fragmentArgs.putSerializable("transferImportSettings", importSettings);
        fragmentArgs.putSerializable("transferImportReminder", reminder);
        exportSettings.saveToBundle(fragmentArgs);

        // A root instance pushes FinishTransferFragment with the bundle. Otherwise the bundle goes
        // back to the caller through returnResult.
        if (isRoot) {
            startFragmentForResult(FinishTransferFragment.class, fragmentArgs, 0, true);
        } else {
            Intent returnIntent = new Intent();

            returnIntent.putExtras(fragmentArgs);
            returnResult(returnIntent);
        }


    }

    /**
     * Used by createArgumentsWithFlags and createFragmentStarter. The reminder key is left out
     * when the list is null, so restoreState then reads null for it.
     */
    public static Bundle createArguments(AndroidCalendar calendarFrom, AndroidCalendar calendarDest, ArrayList<Reminder> reminder,
                                         ImportConfiguration importSettings, ExportConfiguration exportSettings) {
        Bundle args = new Bundle();
        args.putSerializable("androidCalendarSource", calendarFrom);
        args.putSerializable("androidCalendarDest", calendarDest);

        if (reminder != null) {
            args.putSerializable("transferImportReminder", reminder);
        }
        args.putSerializable("transferImportSettings", importSettings);
        exportSettings.saveToBundle(args);
        return args;
    }

    // Selects the restored source and destination calendars once after the calendars are loaded
    private void applyCalendarList(List<AndroidCalendar> allCalendars) {
        // The defaults pick the first two calendars. onCalendarsLoaded calls this only with at
        // least two, so both defaults are in range. Example: a saved source found at index 3 and a
        // destination no longer listed give indices 3 and 1.
        int sourceIndex = 0;
        int destinationIndex = 1;

        if (pendingCalendarRestore) {
            if (sourceCalendar != null) {
                sourceIndex = allCalendars.indexOf(sourceCalendar);

                // indexOf returns -1 when the saved calendar is not in the list. Whether it
                // matches depends on AndroidCalendar's equals.
                if (sourceIndex <= -1) {
                    sourceIndex = 0;
                }
            }

            if (destinationCalendar != null) {
                destinationIndex = allCalendars.indexOf(destinationCalendar);

                if (destinationIndex <= -1) {
                    destinationIndex = 1;
                }
            }

            sourceCalendarView.setCalendar(allCalendars.get(sourceIndex));
            destinationCalendarView.setCalendar(allCalendars.get(destinationIndex));
            // The insert settings follow the destination chosen here, as the change listener does
            // for later picks.
            insertSettingsView.setOverrideCalendar(destinationCalendarView.getCalendar());
            pendingCalendarRestore = false;
            // Clearing the flag and the restored calendars leaves the current selection untouched
            // on later reloads.
            sourceCalendar = null;
            destinationCalendar = null;
        }
    }


    final void runTransfer(AndroidCalendar calendarFrom, AndroidCalendar calendarDest, ArrayList<Reminder> reminder,
                     ImportConfiguration importSettings, ExportConfiguration exportSettings) {
        // Flags are stored before either branch, so the next restoreState picks them up whether or
        // not a transfer runs.
        saveSettings(importSettings, exportSettings);

        // In a schedule nothing is transferred here, and checkAndFinish passes the choices on.
        if (inSchedule2) {
            checkAndFinish(calendarFrom, calendarDest, reminder, importSettings, exportSettings);
        } else {

            log.info("Starting transfer from calendar: {} to calendar: {}", calendarFrom.getId(), calendarDest.getId());

            // The back stack holds only this fragment, with arguments built from the same values
            // as the task parameters.
            startProcessing(createTransferTask(), TransferTask.createParams(calendarFrom, calendarDest, reminder, importSettings, exportSettings),
                    createFragmentStarter(calendarFrom, calendarDest, reminder, importSettings, exportSettings));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transfer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both flags default to false when the argument is absent.
        inSchedule2 = getArguments().getBoolean("inSchedule", false);
        isRoot = getArguments().getBoolean("isRoot", false);

        sourceCalendarView = (CalendarView) view.findViewById(R.id.fragment_transfer_source);
        sourceCalendarView.setDisplayType(CalendarView.DISPLAY_TYPE.DEFAULT);
        sourceCalendarView.setPreventEdit(true);

        destinationCalendarView = (CalendarView) view.findViewById(R.id.fragment_transfer_destination);
        destinationCalendarView.setDisplayType(CalendarView.DISPLAY_TYPE.DEFAULT);
        destinationCalendarView.setPreventEdit(true);

        insertSettingsView = (InsertSettingsView) view.findViewById(R.id.fragment_transfer_settings);

        exportSettingsView = (ExportSettingsView) view.findViewById(R.id.fragment_transfer_export_settings);

        startButton = (FloatingActionButton) view.findViewById(R.id.fragment_transfer_start);
        // Shows a forward arrow inside a schedule and a copy icon when transferring directly.
        startButton.setImageResource(inSchedule2 ? R.drawable.ic_arrow_forward_black_24dp : R.drawable.ic_content_copy_black_24dp);
        startButton.setOnClickListener(this);

        // Set before restoring and requesting calendars, so the first loaded list applies the
        // restored selection.
        pendingCalendarRestore = true;

        // On first creation the arguments take the place of saved state, since both use the same
        // keys.
        restoreState(savedInstanceState == null ? getArguments() : savedInstanceState);

        getController().requestCalendarsWithProgress(this, getLoadingPanel(), new FragmentContinueCheck(this));

        destinationCalendarView.setOnCalendarChangedListener(new CalendarView.CalendarChangeListener() {
            @Override
            public void onCalendarSelected(AndroidCalendar calendar) {
                insertSettingsView.setOverrideCalendar(calendar);

            }

            @Override
            public void onCalendarCleared() {
            }
        });
    }

    private void checkAndFinish(final AndroidCalendar calendarFrom, final AndroidCalendar calendarDest, final ArrayList<Reminder> reminder,
                        final ImportConfiguration importSettings, final ExportConfiguration exportSettings) {
        // A synced destination with an empty tag shows the tags dialog. Of its three listeners,
        // only the third finishes; the others load tags or hide the tag keyboard.
        if (TextUtils.isEmpty(importSettings.getTag()) && calendarDest.isSynced()) {
            DialogFactory.showScheduleTagsDialog(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    insertSettingsView.loadTags();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    insertSettingsView.hideTagKeyboard();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishTransfer(calendarFrom, calendarDest, reminder, importSettings, exportSettings);
                }
            });
        } else {
            finishTransfer(calendarFrom, calendarDest, reminder, importSettings, exportSettings);
        }
    }

    private BackStack createFragmentStarter(AndroidCalendar calendarFrom, AndroidCalendar calendarDest, ArrayList<Reminder> reminder,
                                            ImportConfiguration importSettings, ExportConfiguration exportSettings) {
        BackStack backStack = new BackStack();
        backStack.addFragment(TransferFragment.class, createArguments(calendarFrom
                , calendarDest, reminder, importSettings, exportSettings));
        return backStack;
    }

    private void handleTransferResult(NavigationActivity activity) {
        Preferences settings = PreferenceStore.getInstance(activity);

        // Only unlicensed users are affected. Each call bumps the buy counter, and the donate
        // dialog appears only when shouldShowBuyPrompt is true before that bump.
        if (!activity.isLicensed()) {
            if (settings.shouldShowBuyPrompt()) {
                DialogFactory.showDonateDialog(activity, activity.createDefaultUnlockListener(),
                        activity.createDefaultDonateListener(), null);
            }

            settings.incrementBuyCount();
        }
    }

    private void onResult(NavigationActivity activity) {
        handleTransferResult(activity);
    }

    private void saveSettings(ImportConfiguration importConfiguration, ExportConfiguration exportConfiguration) {
        // Stored as flag ints, which restoreState reads back as the last transfer settings.
        settings.setLastTransferImportSettings(importConfiguration.toFlags());
        settings.setLastTransferExportSettings(exportConfiguration.toFlags());
    }


    @Override
    public void onCalendarsLoaded(List<AndroidCalendar> allCalendars) {
        // Fewer than two calendars cannot form a distinct source and destination, so the error
        // dialog leads back.
        if (allCalendars.size() <= 1) {
            showNoCalendarsError();
        } else {
            applyCalendarList(allCalendars);
        }
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = PreferenceStore.getInstance(getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved until the source view has a calendar, in which case restoreState falls
        // back to stored flags. The reminder key is written only when reminders are enabled.
        if (sourceCalendarView.getCalendar() != null) {
            outState.putSerializable("androidCalendarSource", sourceCalendarView.getCalendar());
            outState.putSerializable("androidCalendarDest", destinationCalendarView.getCalendar());
            if (insertSettingsView.isReminderEnabled()) {
                outState.putSerializable("transferImportReminder", insertSettingsView.getReminders());
            }
            outState.putSerializable("transferImportSettings", insertSettingsView.getImportConfiguration());
            exportSettingsView.getExportConfiguration().saveToBundle(outState);
        }
    }
}
