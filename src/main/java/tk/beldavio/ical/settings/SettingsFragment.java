/*
 * Settings screen that binds its layout in onViewCreated and writes each change straight into the
 * shared Preferences. onViewCreated looks up the views, attaches click listeners and sets the
 * visibilities that depend on stored values or the license. loadSettingsState runs on resume and
 * on refresh; it copies stored values into the check boxes and timeout fields while their change
 * listeners are detached. Clicks are dispatched by view identity to fragments, permission
 * requests, dialogs or preference writes, and each timeout is edited in a digits-only dialog whose
 * range validator bounds the seconds entered.
 */
package tk.beldavio.ical.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.tasks.StartupTask;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.icalimportexport.R;

public class SettingsFragment extends BaseCalendarFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener {
    static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.fragments.settings.SettingsFragment");
    private CheckBox updateCheckBox;
    private View backupRestoreButton;

    private View encryptionButton;

    private View fixPermissionsButton;
    private Spinner oneClickDecisionSpinner;
    private View deactivateOneClickButton;
    private View resetTimezoneButton;
    private View batterySavingButton;
    private View batterySavingDescription;
    private CheckBox oneClickAutocloseBox;
    private HelpCheckBox skipInsertCheckBox;
    private HelpCheckBox animateTransitionsCheckBox;
    private HelpCheckBox deprecatedCiphersCheckBox;
    /**
     * Package-private rather than private, so other classes in this package can reach these views.
     */
    EditText connectTimeoutEdit;
    EditText readTimeoutEdit;
    EditText writeTimeoutEdit;
    TextView deleteTagHolderView;
    private View fixBootPermissionButton;
    private HelpCheckBox quietFailedLoggingCheckBox;
    /**
     * Assigned in onViewCreated; every refresh and listener reads it, so none of them may run
     * earlier.
     */
    Preferences settings;

    /**
     * Shows the button only while timezone mappings are stored; it is called again after clearing,
     * so the button hides at once.
     */
    private void refreshResetTimezoneButton() {
        setViewVisible(resetTimezoneButton, settings.hasTimezoneMappings());
    }


    /**
     * Creates a new loader on each resume and hands it this fragment.
     */
    private void startBackgroundTask() {
        new TagHolderCountLoader(this).start();
    }

    /**
     * Fills the widgets from the stored settings. It runs on every onResume() and onRefresh(), so each
     * step must be safe to repeat.
     */
    private void loadSettingsState() {
        refreshFixPermissionsVisibility();
        updateBatteryOptimizationState();

        // setChecked fires onCheckedChanged, so the listeners are removed first; otherwise loading
        // would write every value straight back into the settings.
        updateCheckBox.setOnCheckedChangeListener(null);
        skipInsertCheckBox.setOnCheckedChangeListener(null);
        deprecatedCiphersCheckBox.setOnCheckedChangeListener(null);
        oneClickAutocloseBox.setOnCheckedChangeListener(null);
        animateTransitionsCheckBox.setOnCheckedChangeListener(null);
        quietFailedLoggingCheckBox.setOnCheckedChangeListener(null);

        // Stored values are divided by 1000 and shown in seconds, with integer division
        // truncating: 30000 shows "30" and 1500 shows "1".
        connectTimeoutEdit.setText(Integer.toString(settings.getConnectTimeout() / 1000));
        readTimeoutEdit.setText(Integer.toString(settings.getReadTimeout() / 1000));
        writeTimeoutEdit.setText(Integer.toString(settings.getWriteTimeout() / 1000));

        // Setting these again on each load only replaces the same listener.
        connectTimeoutEdit.setOnClickListener(this);
        readTimeoutEdit.setOnClickListener(this);
        writeTimeoutEdit.setOnClickListener(this);

        updateCheckBox.setChecked(settings.isUpdateCheckEnabled());
        skipInsertCheckBox.setChecked(settings.isSkipInsertCheck());
        deprecatedCiphersCheckBox.setChecked(settings.isSupportDeprecatedCiphers());
        oneClickAutocloseBox.setChecked(settings.isOneClickAutoClose());
        animateTransitionsCheckBox.setChecked(settings.isAnimateFragmentTransitions());
        quietFailedLoggingCheckBox.setChecked(settings.isEnableQuiteFailedLogging());

        // Reattached only after every value is set, so from here on only user changes reach the
        // settings.
        updateCheckBox.setOnCheckedChangeListener(this);
        skipInsertCheckBox.setOnCheckedChangeListener(this);
        deprecatedCiphersCheckBox.setOnCheckedChangeListener(this);
        oneClickAutocloseBox.setOnCheckedChangeListener(this);
        animateTransitionsCheckBox.setOnCheckedChangeListener(this);
        quietFailedLoggingCheckBox.setOnCheckedChangeListener(this);
    }

    private void updateBatteryOptimizationState() {
        boolean visible;
        try {
            // The check exists from API 23 (M) on, and the short-circuit keeps older devices from
            // calling it; any exception, for example from a null context, leaves the option
            // hidden.
            visible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !((PowerManager) getContext().getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations("tk.beldavio.icalimportexport");
        } catch (Exception e) {
            visible = false;
        }

        // The button and its description are always shown or hidden together.
        batterySavingButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        batterySavingDescription.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void refreshDeactivateButton() {
        setViewVisible(deactivateOneClickButton, settings.isOneclickImport());
    }

    private void refreshFixPermissionsVisibility() {
        // The button is visible whenever getMissingPermissions returns something other than null.
        setViewVisible(fixPermissionsButton, StartupTask.getMissingPermissions(getActivity()) != null);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadSettingsState();
        startBackgroundTask();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_settings_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Plain check boxes are compared directly, while each HelpCheckBox is compared through the
        // inner box that getCheckBox() returns.
        if (updateCheckBox == compoundButton) {
            settings.setUpdateCheckEnabled(isChecked);
        } else if (skipInsertCheckBox.getCheckBox() == compoundButton) {
            settings.setSkipInsertCheck(isChecked);
        } else if (deprecatedCiphersCheckBox.getCheckBox() == compoundButton) {
            settings.setSupportDeprecatedCiphers(isChecked);
        } else if (oneClickAutocloseBox == compoundButton) {
            settings.setOneClickAutoClose(isChecked);
        } else if (animateTransitionsCheckBox.getCheckBox() == compoundButton) {
            settings.setAnimateFragmentTransitions(isChecked);
            // Besides storing the choice, applies it to the running activity at once.
            getStartActivity().setAnimateFragments(isChecked);
        } else if (quietFailedLoggingCheckBox.getCheckBox() == compoundButton) {
            settings.setEnableQuiteFailedLogging(isChecked);
        }

    }

    @Override
    public void onClick(View view) {
        ClickDebouncer.disableTemporarily(view);

        if (view == backupRestoreButton) {
            startFragmentForResult(BackupFragment.class, new Bundle(), 0, true);
        } else if (view == encryptionButton) {
            startFragmentForResult(EncryptionFragment.class, new Bundle(), 0, true);
        } else if (view == fixPermissionsButton) {
            // Missing permissions are looked up again at click time; 201 is the request code
            // handed to the activity.
            ActivityCompat.requestPermissions(getStartActivity(), StartupTask.getMissingPermissions(getContext()), 201);
        } else if (view == deactivateOneClickButton) {
            // Refreshing right after the write makes the button's visibility follow the new value.
            settings.setOneclickImport(false);
            refreshDeactivateButton();
        } else if (view == resetTimezoneButton) {
            settings.clearTimezoneMappings();
            refreshResetTimezoneButton();
        } else if (view == connectTimeoutEdit) {
            // Bounds are in seconds: connect 10 to 100, read 10 to 180, write 10 to 100. Each
            // dialog starts from the text currently shown in its field.
            showNumberInputDialog(connectTimeoutEdit.getText().toString(), R.string.dialog_connect_timeout_title, R.string.dialog_connect_timeout_hint, R.string.dialog_connect_timeout_error, 10, 100, new SyncTimeoutListener(this));
        } else if (view == readTimeoutEdit) {
            showNumberInputDialog(readTimeoutEdit.getText().toString(), R.string.dialog_read_timeout_title, R.string.dialog_read_timeout_hint, R.string.dialog_read_timeout_error, 10, 180, new SyncDelayListener(this));
        } else if (view == writeTimeoutEdit) {
            showNumberInputDialog(writeTimeoutEdit.getText().toString(), R.string.dialog_write_timeout_title, R.string.dialog_write_timeout_hint, R.string.dialog_write_timeout_error, 10, 100, new SyncPeriodListener(this));
        } else if (view == deleteTagHolderView) {
            // Nothing is deleted in this method; the dialog receives a
            // TagHolderDeleteClickListener bound to this fragment.
            DialogFactory.createConfirmDialog(
                    getContext(),
                    getString(R.string.dialog_delete_tag_holder_title),
                    getString(R.string.dialog_delete_tag_holder_message),
                    new TagHolderDeleteClickListener(this), null
            );

        } else if (view == fixBootPermissionButton) {
            DialogFactory.createVendorAutostartDialog(getActivity(), false, null);
        } else if (view == batterySavingButton) {
            try {
                // Opens the system request to exempt this package from battery optimizations; any
                // failure, such as no activity handling the intent, is ignored and nothing
                // happens.
                startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:tk.beldavio.icalimportexport")));
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView == oneClickDecisionSpinner) {
            // The spinner position itself is stored, and setupOneClickDecision restores it with
            // setSelection, so the order of the spinner's items defines the stored values.
            settings.setPlannerOrImport(i);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Only the state reload is repeated here; the tag holder loader runs on resume only.
        loadSettingsState();
    }

    private void setupOneClickDecision(View rootView) {
        // Non-premium users see neither the header nor the spinner, and no listener is attached,
        // so the stored choice cannot change here.
        if (!LicenseController.getInstance(getContext()).isPremium()) {
            rootView.findViewById(R.id.fragment_settings_one_click_decision_header).setVisibility(View.GONE);
            oneClickDecisionSpinner.setVisibility(View.GONE);
        } else {
            // The selection is restored before the listener is attached.
            oneClickDecisionSpinner.setSelection(settings.getPlannerOrImport());
            oneClickDecisionSpinner.setOnItemSelectedListener(this);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must come before the refresh calls below, which read it.
        settings = PreferenceStore.getInstance(getContext());

        backupRestoreButton = view.findViewById(R.id.fragment_settings_backup_restore_button);
        encryptionButton = view.findViewById(R.id.fragment_settings_encryption_button);
        fixPermissionsButton = view.findViewById(R.id.fragment_settings_fix_permissions);
        batterySavingButton = view.findViewById(R.id.fragment_settings_battery_saving);
        batterySavingDescription = view.findViewById(R.id.fragment_settings_battery_saving_description);
        updateCheckBox = (CheckBox) view.findViewById(R.id.fragment_settings_enable_update_check);
        oneClickDecisionSpinner = (Spinner) view.findViewById(R.id.fragment_settings_one_click_decision);
        deactivateOneClickButton = view.findViewById(R.id.fragment_settings_deactivate_one_click);
        oneClickAutocloseBox = (CheckBox) view.findViewById(R.id.fragment_settings_one_click_autoclose);
        resetTimezoneButton = view.findViewById(R.id.fragment_settings_reset_timezone_mappings);
        skipInsertCheckBox = (HelpCheckBox) view.findViewById(R.id.fragment_settings_skip_insert_check);
        deprecatedCiphersCheckBox = (HelpCheckBox) view.findViewById(R.id.fragment_settings_support_deprecated_ciphers);
        animateTransitionsCheckBox = (HelpCheckBox) view.findViewById(R.id.fragment_settings_animate_fragment_transitions);
        quietFailedLoggingCheckBox = (HelpCheckBox) view.findViewById(R.id.fragment_settings_enable_quite_failed_logging);
        connectTimeoutEdit = (EditText) view.findViewById(R.id.fragment_settings_network_connect_timeout);
        readTimeoutEdit = (EditText) view.findViewById(R.id.fragment_settings_network_read_timeout);
        writeTimeoutEdit = (EditText) view.findViewById(R.id.fragment_settings_network_write_timeout);
        deleteTagHolderView = (TextView) view.findViewById(R.id.fragment_settings_delete_tag_holder);
        fixBootPermissionButton = view.findViewById(R.id.fragment_settings_fix_boot_permission);


        backupRestoreButton.setOnClickListener(this);
        encryptionButton.setOnClickListener(this);
        fixPermissionsButton.setOnClickListener(this);
        deactivateOneClickButton.setOnClickListener(this);
        resetTimezoneButton.setOnClickListener(this);
        deleteTagHolderView.setOnClickListener(this);
        fixBootPermissionButton.setOnClickListener(this);
        batterySavingButton.setOnClickListener(this);

        // Hidden unconditionally, whatever the stored settings are.
        fixBootPermissionButton.setVisibility(View.GONE);

        // These visibilities are set once per view creation and afterwards only by the click
        // handlers; loadSettingsState does not refresh them.
        refreshDeactivateButton();
        setupOneClickDecision(view);
        refreshResetTimezoneButton();
    }

    private void showNumberInputDialog(String string, int title, int label, int error, int minValue, int maxValue, DialogFactory.InputCallback listener) {
        // The "[0-9]+" pattern limits input to digits, and IntRangeValidator adds the minimum and
        // maximum.
        DialogFactory.showInputDialog(getContext(), string, "[0-9]+", android.R.string.ok, title, label, error, InputType.TYPE_CLASS_NUMBER, listener, new IntRangeValidator(this, minValue, maxValue));
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden view takes no layout space.
     */
    private void setViewVisible(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

}
