/*
 * Lets the user choose an export target and export settings for the top calendar, and starts the
 * export. onViewCreated binds the views, then loadArguments fills them from the arguments bundle,
 * falling back to the last saved adapter and the default settings. A debounced click on the start
 * button runs startExport, which saves the choice and calls startCheck on a dashboard ExportTask.
 * runExport starts detached processing with an OwnerCredentialTask and a back stack built through
 * createArguments. onExportFinished decides whether the mail listener runs at once, goes through
 * the donate prompt, or is not used.
 */
package tk.beldavio.ical.dashboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;
import tk.beldavio.ical.tasks.ExportTask;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.EmailIntentClickListener;
import tk.beldavio.ical.tools.backstack.BackStack;
import tk.beldavio.ical.views.ExportSettingsView;
import tk.beldavio.ical.views.io.InternetFavoriteView;
import tk.beldavio.icalimportexport.R;

/**
 * Export Fragment to export calendar data.
 */
public class ExportFragment
        extends DetachedProcessingFragment
        implements View.OnClickListener, InsertCallbacks {
    /**
     * Set by loadArguments from the arguments or from the last saved export, and replaced from the
     * input view by startExport. It is null when none of these sources has an adapter.
     */
    CredentialInputAdapter inputAdapter;

    private InternetFavoriteView inputView;

    private ExportSettingsView settingsView;

    private ExportConfiguration exportConfiguration;

    private Preferences calendarRepository;

    private FloatingActionButton startButton;

    /**
     * True unless the arguments set "isroot" to false. The default here is true, unlike
     * InputFragment, which reads the same key with a default of false.
     */
    boolean isRoot;

    @Override
    public void onResume() {
        // Pushes the current top calendar into the input view on every resume, before the base
        // resume runs.
        inputView.setCalendar(getTopCalendar());
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The input view's menu items take precedence. Only items it does not handle reach the
        // base class.
        if (inputView.onMenuItemSelected(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_export_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_export, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        calendarRepository = PreferenceStore.getInstance(getActivity());

        startButton = (FloatingActionButton) view.findViewById(R.id.fragment_export_startbackup);
        inputView = (InternetFavoriteView) view.findViewById(R.id.fragment_export_input_view);
        inputView.attach(getStartActivity(), this, getLoadingPanel());
        inputView.enableExport();

        startButton.setOnClickListener(this);

        isRoot = getArguments().getBoolean("isroot", true);

        // icon differs from root mode or part of sequence
        int imageResource;
        if (isInSchedule()) {
            imageResource = R.drawable.ic_arrow_forward_black_24dp;
        } else {
            imageResource = R.drawable.ic_cloud_upload_black_24dp;
        }
        startButton.setImageResource(imageResource);

        inputView.setCalendar(getTopCalendar());

        settingsView = (ExportSettingsView) view.findViewById(R.id.fragment_export_export_settings);
        // Must run after settingsView and inputView are bound, because loadArguments writes into
        // both.
        loadArguments();
    }

    /**
     * Load input adapter from Arguments
     */
    private void loadArguments() {
        // An adapter passed in the arguments wins over the last saved export adapter.
        if (getArguments().containsKey("adapter")) {
            inputAdapter = (CredentialInputAdapter) getArguments().getSerializable("adapter");
        } else {
            inputAdapter = calendarRepository.getLastExportAdapter();
        }

        // With no adapter from either source, the input view is left untouched.
        if (inputAdapter != null) {
            inputView.setBasicInputAdapter(inputAdapter);
        }

        // Laden der Export Konfiguration
        exportConfiguration = ExportConfiguration.fromBundle(getArguments(), false);

        // Keine Einstellungen mitgesendet, Standard verwenden
        if (exportConfiguration == null) {
            // The stored defaults are the flags written by startExport through toFlags, so the
            // last used settings come back.
            exportConfiguration = new ExportConfiguration(calendarRepository.getDefaultExportSettings());
        }

        settingsView.setExportConfiguration(exportConfiguration);

        // The option to export deleted entries is offered only outside a schedule.
        if (!isInSchedule()) {
            settingsView.showExportDeleted();
        }
    }

    @Override
    public void onClick(View view) {
        ClickDebouncer.disableTemporarily(view);
        // Button um Export zu starten
        if (view == startButton) {
            startExport();
        }
    }

    /**
     * Initiate export with the chosen adapter.
     */
    private void startExport() {
        // The adapter is read fresh from the input view, so edits made since loading take effect.
        // A null adapter makes the click do nothing, and nothing is saved.
        inputAdapter = inputView.getBasicInputAdapter();

        ExportConfiguration exportConfiguration = settingsView.getExportConfiguration();

        if (inputAdapter != null) {
            // Speichere Adapter um nächstes mal gleich den letzten Speicherort anzubieten
            calendarRepository.saveLastExport(inputAdapter);

            // Speichern der Export Einstellungen für die Zukunft
            calendarRepository.setDefaultExportSettings(exportConfiguration.toFlags());

            // Starte den Exportiervorgang
            AndroidCalendar calendar = getTopCalendar();
            // Adapter and settings are already saved at this point, so the next opening offers
            // them regardless of how the task ends. startCheck begins the task, which receives the
            // top calendar in both calendar positions.
            new tk.beldavio.ical.dashboard.ExportTask(this,
                    inputAdapter,
                    calendar,
                    this,
                    getLoadingPanel(),
                    calendar,
                    exportConfiguration).startCheck();
        }
    }

    /**
     * Run Export task with given input adapter
     *
     * @param serializableAdapter Adapter to run export with
     * @param exportConfiguration Configuration for export of calendar
     */
    void runExport(CredentialInputAdapter serializableAdapter,
            ExportConfiguration exportConfiguration) {
        // The task receives this fragment both as its context and as its callback, plus the
        // fragment's loading panel for progress.
        OwnerCredentialTask importTask = new OwnerCredentialTask(this, this, getLoadingPanel());

        java.io.Serializable[] arguments = ExportTask.buildArgs(serializableAdapter, getTopCalendar(), exportConfiguration);

        // The back stack carries an ExportFragment entry with the same adapter and configuration.
        // See buildExportHelper.
        BackStack backStack = buildExportHelper(serializableAdapter, exportConfiguration);

        startProcessing(importTask, arguments, backStack);
    }

    /**
     * Handles a finished export: e-mail targets get the mail listener, others only the optional dialog.
     */
    void onExportFinished(NavigationActivity activity, CredentialInputAdapter adapter) {
        DialogInterface.OnClickListener listener = new EmailIntentClickListener(activity, adapter);
        // Example: an e-mail target with a licensed start activity runs the mail listener at once.
        // An unlicensed one sends the same listener through maybeShowExportDialog. Any other
        // target passes null, so at most the prompt appears, and the counter still grows.
        if (adapter.getType() == CredentialInputAdapter.TYPE.EMAIL && getStartActivity().isLicensed()) {
            listener.onClick(null, 0);
        } else if (adapter.getType() == CredentialInputAdapter.TYPE.EMAIL) {
            maybeShowExportDialog(activity, listener);
        } else {
            maybeShowExportDialog(activity, null);
        }
    }

    /**
     * Shows the export dialog if wanted, otherwise invokes the listener directly.
     */
    private void maybeShowExportDialog(NavigationActivity activity, DialogInterface.OnClickListener listener) {
        // The donate dialog appears only when the activity is unlicensed and the preferences ask
        // for a buy prompt. Its unlock and donate actions are built around the listener, which is
        // also passed on directly.
        if (!activity.isLicensed() && calendarRepository.shouldShowBuyPrompt()) {
            DialogFactory.showDonateDialog(activity, activity.createUnlockListener(listener),
                    activity.createDonateListener(listener), listener);
        } else if (listener != null) {
            listener.onClick(null, 0);
        }
        // The buy counter rises on every call, whether or not a dialog or the listener ran.
        calendarRepository.incrementBuyCount();
    }

    @Override
    public void setTopCalendar(AndroidCalendar calendar) {
        super.setTopCalendar(calendar);
        // inputView is null until onViewCreated, so a call before the view exists only updates the
        // base class.
        if (inputView != null) {
            inputView.setCalendar(calendar);

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The input view adds its own items after the base menu.
        inputView.inflateMenu(menu, inflater);
    }

    private BackStack buildExportHelper(CredentialInputAdapter serializableAdapter,
            ExportConfiguration exportConfiguration) {
        // Builds a single-entry back stack pointing at ExportFragment. keepVisible is false, and
        // the root flag comes from this instance.
        BackStack backStack = new BackStack();

        Bundle arguments = createArguments(isRoot,
                getTopCalendar(),
                false,
                serializableAdapter,
                exportConfiguration);

        backStack.addFragment(ExportFragment.class, arguments);
        return backStack;
    }

    public static Bundle createArguments(boolean root,
            AndroidCalendar navigationParams,
            boolean keepVisible,
            BasicInputAdapter inputAdapter,
            ExportConfiguration exportConfiguration) {
        // Keys written: "isroot" always, "adapter" only when non-null, and the configuration's own
        // keys only when non-null.
        Bundle retVal = new Bundle();

        retVal.putBoolean("isroot", root);
        if (inputAdapter != null) {
            retVal.putSerializable("adapter", inputAdapter);
        }

        if (exportConfiguration != null) {
            exportConfiguration.saveToBundle(retVal);
        }

        // The base arguments are merged last, so any key they share with the ones above replaces
        // them.
        retVal.putAll(BaseCalendarFragment.createArguments(navigationParams, keepVisible));
        return retVal;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code not handled here goes to the base class.
        switch (requestCode) {
            // result for the input view
            case 1023:
                inputView.handleActivityResult(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public ServiceTransmitter.TransmitterTask[] buildResultIntent() {
        // A single transmitter job, built from this fragment and the ExportTask class.
        return new ServiceTransmitter.TransmitterTask[] {
                new CredentialJob(this, ExportTask.class)
        };
    }
}
