/*
 * Home screen of the app. onCreateView inflates a shell layout. onViewCreated finds its tile
 * container and security button, then inflateDashboard fills the container with a landscape or
 * portrait tile layout and registers this fragment as click listener on each tile. onClick maps
 * each id to a screen opened through startFragmentForResult, or to the options menu, the support
 * dialog or the start-all task. onConfigurationChanged repeats the inflation, and onResume and
 * onRefresh update the lock icon from EncryptionManager state.
 */
package tk.beldavio.ical.dashboard;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.caldav.setup.CalDavOverviewFragment;
import tk.beldavio.ical.calendarchooser.ChooseCalendarFragment;
import tk.beldavio.ical.fragments.extras.TransferFragment;
import tk.beldavio.ical.fragments.extras.ExtrasFragment;
import tk.beldavio.ical.schedule.ImportFragment;
import tk.beldavio.ical.settings.EncryptionFragment;
import tk.beldavio.ical.settings.SettingsFragment;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.SupportEmailDialogListener;
import tk.beldavio.ical.tools.crypto.EncryptionManager;
import tk.beldavio.icalimportexport.R;

public class DashboardFragment extends BaseCalendarFragment implements
        View.OnClickListener {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.fragments.DashboardFragment");

    private FloatingActionButton securityButton;
    private ViewGroup container;

    /**
     * Uses the portrait layout only for ORIENTATION_PORTRAIT. Landscape and any other value, such
     * as ORIENTATION_UNDEFINED, get the landscape layout.
     */
    private int getLayoutResource() {
        int layoutResource = 0;
        int orientation = getActivity().getResources().getConfiguration().orientation;

        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                layoutResource = R.layout.fragment_dashboard_landscape;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                layoutResource = R.layout.fragment_dashboard_portrait;
                break;
            default:
                layoutResource = R.layout.fragment_dashboard_landscape;
        }
        return layoutResource;
    }

    private void inflateDashboard() {
        // container is assigned in onViewCreated, so this must not run before that.
        ViewGroup group = container;
        // Clearing first keeps a repeated inflation, after a configuration change, from stacking a
        // second tile set in the container.
        group.removeAllViews();
        LayoutInflater.from(getContext()).inflate(getLayoutResource(), container);

        // Listeners are set again on every call because each inflation creates new views.
        group.findViewById(R.id.fragment_dashboard_import).setOnClickListener(this);
        group.findViewById(R.id.fragment_dashboard_export).setOnClickListener(this);
        group.findViewById(R.id.fragment_dashboard_transfer).setOnClickListener(this);
        group.findViewById(R.id.fragment_dashboard_settings).setOnClickListener(this);
        group.findViewById(R.id.fragment_dashboard_more).setOnClickListener(this);
        group.findViewById(R.id.fragment_dashboard_edit_calendar).setOnClickListener(this);

        group.findViewById(R.id.fragment_dashboard_planned_import).setOnClickListener(this);
        group.findViewById(R.id.fragment_dashboard_planned_export).setOnClickListener(this);
        group.findViewById(R.id.fragment_dashboard_planned_transfer).setOnClickListener(this);

        // On API 14 and below the CalDAV tile gets no listener and is made INVISIBLE, which keeps
        // its space in the layout.
        if (Build.VERSION.SDK_INT <= 14) {
            group.findViewById(R.id.fragment_dashboard_caldav).setVisibility(View.INVISIBLE);
        } else {
            group.findViewById(R.id.fragment_dashboard_caldav).setOnClickListener(this);
        }

        group.findViewById(R.id.fragment_dashboard_extras).setOnClickListener(this);
        group.findViewById(R.id.fragment_dashboard_support).setOnClickListener(this);
        group.findViewById(R.id.fragment_dashboard_start_all).setOnClickListener(this);
    }

    private void startAll() {
        // Gets a newly created LoadingPanelView rather than this fragment's panel, and this
        // fragment as both dashboard and owner.
        StartAllTask startAllTask =
                new StartAllTask(this, this, LoadingPanelView.create(getContext()));

        startAllTask.execute();
    }

    private void updateSecurityIcon() {
        EncryptionManager enc = EncryptionManager.getInstance(getActivity());
        // Null until onViewCreated has run, and then the icon update is skipped.
        if (securityButton != null) {
            // Locked takes precedence: a locked store shows the broken icon even when encryption
            // is enabled.
            if (enc.isLocked()) {
                securityButton.setImageResource(R.drawable.encryption_broken);
            } else if (enc.isEnabled()) {
                securityButton.setImageResource(R.drawable.ic_lock_outline_white_24dp);
            } else {
                securityButton.setImageResource(R.drawable.ic_lock_open_white_24dp);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updateSecurityIcon();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getSubtitle() {
        // updateActionBar passes this null to setSubtitle, which clears any subtitle left on the
        // bar.
        return null;
    }

    @Override
    public void onClick(View v) {
        // Each tapped view is handed to ClickDebouncer before the id dispatch.
        ClickDebouncer.disableTemporarily(v);

        int id = v.getId();
        switch (id) {
            case R.id.fragment_dashboard_caldav: {
                final Bundle args = new Bundle();

                startFragmentForResult(CalDavOverviewFragment.class, args, 0,
                        true);
                break;
            }

            case R.id.fragment_dashboard_edit_calendar: {
                Bundle args = ChooseCalendarFragment.newArguments(true, null);
                // The chooser's result comes back with request code 400; every other screen opened
                // here uses 0.
                startFragmentForResult(ChooseCalendarFragment.class, args,
                        400, true);

                break;
            }

            case R.id.fragment_dashboard_export: {
                // Passes getTopCalendar(), which is the base calendar when no top calendar is set.
                startFragmentForResult(ExportFragment.class, ExportFragment
                                .createArguments(true, getTopCalendar(), false,
                                        null, null), 0, true
                );
                break;
            }

            case R.id.fragment_dashboard_extras: {
                Bundle args = new Bundle();
                startFragmentForResult(ExtrasFragment.class, args, 0, true);
                break;
            }

            case R.id.fragment_dashboard_import: {
                startFragmentForResult(InputFragment.class, InputFragment
                        .createArguments(true, getTopCalendar(), false, null), 0, true);
                break;
            }

            case R.id.fragment_dashboard_more: {
                // The null checks cover a detached fragment and a theme without an action bar.
                android.support.v7.app.AppCompatActivity activity = getStartActivity();
                if (activity != null) {
                    ActionBar actionBar = activity.getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.openOptionsMenu();
                    }
                }
                break;
            }

            case R.id.fragment_dashboard_planned_export: {
                // Fully qualified to tell the schedule screen apart from this package's
                // ExportFragment.
                startFragmentForResult(
                        tk.beldavio.ical.schedule.ExportFragment.class, new Bundle(), 0, true
                );
                break;
            }

            case R.id.fragment_dashboard_planned_import: {
                startFragmentForResult(ImportFragment.class, new Bundle(), 0, true);
                break;
            }

            case R.id.fragment_dashboard_planned_transfer: {
                startFragmentForResult(tk.beldavio.ical.schedule.TransferFragment.class, new Bundle(), 0, true);
                break;
            }

            case R.id.fragment_dashboard_security: {
                // The security button sits outside the tile container and is wired once in
                // onViewCreated, not in inflateDashboard.
                startFragmentForResult(EncryptionFragment.class, new Bundle(), 0, true);
                break;
            }

            case R.id.fragment_dashboard_settings: {
                Bundle args = new Bundle();
                startFragmentForResult(SettingsFragment.class, args, 0, true);
                break;
            }

            case R.id.fragment_dashboard_start_all: {
                startAll();
                break;
            }

            case R.id.fragment_dashboard_support: {
                DialogFactory.showSupportDialog(getActivity(), new SupportEmailDialogListener(getActivity(), "support"), null);
                break;
            }

            case R.id.fragment_dashboard_transfer: {
                startFragmentForResult(TransferFragment.class, new Bundle(), 0, true);
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The tile layout is inflated again for the new configuration inside the same fragment
        // instance.
        inflateDashboard();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        updateSecurityIcon();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        container = (ViewGroup) view.findViewById(R.id.fragment_dashboard_container);
        // Used without a null check, so the shell layout must contain this button.
        securityButton = (FloatingActionButton) view.findViewById(R.id.fragment_dashboard_security);
        securityButton.setOnClickListener(this);

        // Must come after the container lookup, which inflateDashboard depends on.
        inflateDashboard();
    }

}
