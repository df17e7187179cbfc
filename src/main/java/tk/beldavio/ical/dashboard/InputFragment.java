/*
 * Lets the user pick a calendar source, loads it, and sends the result onward according to the
 * arguments. onViewCreated reads the flags, binds the views and calls loadInputAdapter, which may
 * start a one-click import right away. startImport either loads the calendar through
 * InputImportTask or, with stream processing checked, only verifies the source through
 * CheckInputTask; both paths end in runImport. When root, runImport opens InsertFragment or
 * FinishImportFragment; otherwise it returns the adapter as a result.
 */
package tk.beldavio.ical.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import net.fortuna.ical4j.model.Calendar;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.schedule.FinishImportFragment;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tasks.CalendarLoadTask;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.ical.views.io.InternetFavoriteView;
import tk.beldavio.icalimportexport.R;

/**
 * Fragment to import content of a file
 */
public class InputFragment
        extends BaseCalendarFragment
        implements View.OnClickListener, InsertCallbacks {

    /**
     * Read from "isOneClick". One-click imports start at view creation and are not stored as the
     * last input.
     */
    private boolean isOneClick;

    /**
     * Read from "isroot" with a default of false. It decides whether runImport opens a follow-up
     * fragment or returns a result.
     */
    private boolean isRoot;

    private InternetFavoriteView inputView;

    private View okButton;

    private Preferences modelProvider;

    /**
     * When checked, startImport only checks that the source exists instead of loading the
     * calendar. The box is hidden in a schedule.
     */
    private HelpCheckBox streamCheckBox;

    /**
     * Handle loaded calendar.
     *
     * @param iCalendar       The calendar
     * @param inputAdapter    The input adapter
     * @param loadingPanel    The Loading Panel that must be finished
     * @param useActivityView State if we are on the activity or fragment panel
     */
    void runImport(Calendar iCalendar,
            CredentialInputAdapter inputAdapter,
            LoadingPanelView loadingPanel,
            boolean useActivityView) {
        // Becomes true on the paths that leave this flow (schedule finish or returned result);
        // only those paths hide the activity panel here.
        boolean forwarding = false;
        // One-click imports do not overwrite the stored last input.
        if (!isOneClick) {
            modelProvider.saveLastInput(inputAdapter);
        }

        Intent forwardedArguments = new Intent();
        if (isRoot) {
            if (!isInSchedule()) {
                AndroidCalendar ourNavigationParams = getTopCalendar();

                // The last flag is true when no calendar was loaded, as on the CheckInputTask
                // path.
                Bundle args = InsertFragment.createArguments(inputAdapter,
                        ourNavigationParams,
                        isOneClick,
                        useActivityView,
                        iCalendar == null);
                startFragmentForResult(InsertFragment.class, args,
                        0,
                        true);
            } else {
                startFragmentForResult(FinishImportFragment.class,
                        FinishImportFragment.createArguments(getTopCalendar(), inputAdapter, isOneClick),
                        0,
                        true);
                forwarding = true;
            }
        } else {
            forwarding = true;
            // Non-root callers receive the adapter under "inputprovider", the same key that
            // createArguments writes.
            forwardedArguments.putExtra("inputprovider", inputAdapter);
            returnResult(forwardedArguments);
        }

        // Example: root outside a schedule leaves forwarding false, so the panel stays visible. A
        // non-root call with useActivityView true hides it 300 milliseconds later.
        if (useActivityView && forwarding) {
            loadingPanel.postDelayed(new DelayedCallback(this, loadingPanel), 300);
        }
    }

    private void startImport(boolean useActivity) {
        CredentialInputAdapter basicInputAdapter = inputView.getBasicInputAdapter();

        // Without a chosen adapter, the import start does nothing.
        if (basicInputAdapter != null) {
            InputImportTask backgroundTask;
            // Any dialog left from an earlier load is dismissed before a new task starts.
            CalendarLoadTask.dismissDialog();

            // Error recovery is enabled only outside a schedule. The activity panel is used for
            // one-click starts (useActivity true) and the fragment panel for button clicks
            // (false).
            backgroundTask = new InputImportTask(this,
                    this,
                    useActivity ? getStartActivity().getLoadingView() : getLoadingPanel(),
                    new ImportConfiguration().setUseErrorRecovery(!isInSchedule()),
                    useActivity,
                    basicInputAdapter);

            // Stream processing skips loading: CheckInputTask only checks that the source exists,
            // then calls runImport with no calendar.
            if (streamCheckBox.isChecked()) {
                CheckInputTask checkInput;
                checkInput = new CheckInputTask(this,
                        this,
                        useActivity ? getStartActivity().getLoadingView() : getLoadingPanel(),
                        basicInputAdapter,
                        useActivity);

                checkInput.execute();

            } else {
                // InputImportTask loads the calendar and passes it to runImport on success.
                backgroundTask.startTask(basicInputAdapter);
            }
        }
    }

    /**
     * Reload adapter from Arguments or Last used adapter.
     */
    private void loadInputAdapter() {
        // An adapter in the arguments wins over the stored last input. Only this case can trigger
        // a one-click import, which runs on the activity panel.
        if (getArguments() != null && getArguments().containsKey("inputprovider")) {
            CredentialInputAdapter inputProvider =
                    (CredentialInputAdapter) getArguments().getSerializable("inputprovider");
            inputView.setBasicInputAdapter(inputProvider);

            if (isOneClick) {
                startImport(true);
            }
        } else {
            CredentialInputAdapter lastInputAdapter = modelProvider.getLastInputAdapter();
            if (lastInputAdapter != null) {
                inputView.setBasicInputAdapter(lastInputAdapter);
            }
        }
    }

    @Override
    public void onDestroy() {
        CalendarLoadTask.dismissDialog();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Short-circuits, so the base class only sees items the input view did not handle.
        return inputView.onMenuItemSelected(item)
                || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_input_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public void onClick(View view) {
        ClickDebouncer.disableTemporarily(view);

        if (view == okButton) {
            startImport(false);
        }
    }

    /**
     * Prepare a bundle for input fragment
     *
     * @param root            State if we are root.
     * @param ourNavigationParams  The current calendar.
     * @param inSchedule      State if we are in schedule.
     * @param basicInputAdapter   Input adapter already chosen.
     * @param oneClickAccess  State if the import starts right away.
     * @return A bundle with all necessary Information to start this fragment.
     */
    public static Bundle createArguments(boolean root,
            AndroidCalendar ourNavigationParams,
            boolean inSchedule,
            BasicInputAdapter basicInputAdapter,
            boolean oneClickAccess) {
        // Delegates to the four-argument version and adds the one-click flag. Bundles built
        // without it read as false in onViewCreated.
        Bundle retVal = createArguments(root, ourNavigationParams, inSchedule, basicInputAdapter);

        retVal.putBoolean("isOneClick", oneClickAccess);
        return retVal;
    }

    /**
     * Prepare a bundle for input fragment
     *
     * @param root            State if we are root.
     * @param ourNavigationParams  The current calendar.
     * @param inSchedule      State if we are in schedule.
     * @param inputAdapter    Input adapter already chosen.
     * @return A bundle with all necessary Information to start this fragment.
     */
    public static Bundle createArguments(boolean root,
            AndroidCalendar ourNavigationParams,
            boolean inSchedule,
            BasicInputAdapter inputAdapter) {
        Bundle retVal = new Bundle();

        retVal.putBoolean("isroot", root);

        if (inputAdapter != null) {
            retVal.putSerializable("inputprovider", inputAdapter);
        }
        // The base calendar arguments are merged last and replace any shared key.
        retVal.putAll(BaseCalendarFragment.createArguments(ourNavigationParams, inSchedule));
        return retVal;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup viewGroup,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_input, viewGroup, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both flags default to false when absent. The arguments bundle must not be null here.
        isOneClick = getArguments().getBoolean("isOneClick");
        isRoot = getArguments().getBoolean("isroot");

        modelProvider = PreferenceStore.getInstance(getActivity().getApplicationContext());

        inputView = (InternetFavoriteView) view.findViewById(R.id.fragment_input_group_internet);
        inputView.attach(getStartActivity(), this, getLoadingPanel());

        okButton = view.findViewById(R.id.fragment_input_ok);
        okButton.setOnClickListener(this);

        streamCheckBox = (HelpCheckBox) view.findViewById(R.id.fragment_input_streamprocessing);
        if(isInSchedule()) {
            streamCheckBox.setVisibility(View.GONE);
        }

        // Runs last because it may call startImport, which needs inputView, streamCheckBox and the
        // preferences bound above.
        loadInputAdapter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1023: result for the input view, 8950: leave on success
        if (requestCode == 1023) {
            this.inputView.handleActivityResult(resultCode, data);
        } else if(requestCode == 8950 && resultCode == Activity.RESULT_OK) {
            navigateBack();
        }

        else {
            // Request 8950 with a result other than OK also reaches the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inputView.inflateMenu(menu, inflater);
    }
}
