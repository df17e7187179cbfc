/*
 * Turns the calendar choice from an earlier screen into a stored CalDAV account and its sync
 * settings. onViewCreated reads the calendars, the checked calendars, the credentials and the URI
 * from the arguments, looks up an existing account for that URI and user, and fills the setting
 * widgets through loadSettings. The create button confirms the interval and hands off to
 * ReloadClickListener. SaveTask then runs saveCalendars, and on success storeSettings writes the
 * widget values into the account and reschedules its sync job before a result dialog is shown. The
 * account field is shared by all these steps.
 */
package tk.beldavio.ical.caldav.setup;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.caldav.ConnectionWrapper;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.services.jobservice.Who;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.ical.views.IntervalWidget;
import tk.beldavio.ical.views.NameView;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.icalimportexport.R;

public class CaldavSetupFragment extends BaseCalendarFragment implements View.OnClickListener {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.CalDavCreateActivity");
    /**
     * Null until onViewCreated finds a matching account or saveCalendars creates one.
     */
    Account account;
    private IntervalWidget intervalWidget;
    private NetworkTypeWidget networkTypeWidget;
    private NameView nameView;
    private HelpCheckBox forgetCTagBox;
    private HelpCheckBox allowEmailRemindersBox;
    private HelpCheckBox ignoreEmptyBodyBox;
    private SaveTask saveTask;
    private AccountHelper accountHelper;
    private List<ConnectionWrapper> calendars;
    /**
     * The selection passed in the arguments; saveCalendars hands the infos of these connections to
     * the account helper.
     */
    private List<ConnectionWrapper> checkedCalendars;
    private String username;
    private String password;
    private String calendarUri;

    /**
     * Returns names in a fixed order: index 0 added, 1 deleted, 2 updated, which onSuccess and the
     * update dialog read by position. The removals rely on CalendarInfo equality. Example: A and B
     * connected, C not, B and C checked; A stays in newCalendarInfos and is reported deleted, B
     * and C go to the helper, and with no account both are reported added.
     */
    private List<String>[] saveCalendars() throws Exception {
        List<CalendarInfo> newCalendarInfos = new ArrayList<CalendarInfo>();
        List<CalendarInfo> oldCalendarInfos = new ArrayList<CalendarInfo>();
        // get all already connected calendars for this account.
        for (ConnectionWrapper connection : calendars) {
            if (connection.isConnected()) {
                newCalendarInfos.add(connection.getInfo());
            }
        }

        for (ConnectionWrapper connection : checkedCalendars) {
            // What remains after this loop is connected but unchecked, and becomes the deleted
            // list.
            newCalendarInfos.remove(connection.getInfo());
            oldCalendarInfos.add(connection.getInfo());
        }

        LinkedList<String> deleted = new LinkedList<String>();
        LinkedList<String> added = new LinkedList<String>();
        LinkedList<String> updated = new LinkedList<String>();

        addNames(deleted, newCalendarInfos);

        // With no account and nothing checked, no account is created and the added list stays
        // empty.
        if (account == null) {
            if (oldCalendarInfos.size() > 0) {
                account = accountHelper.createAccount(calendarUri, username, password, oldCalendarInfos);
                addNames(added, oldCalendarInfos);
            }
        } else {
            // Infos returned by the helper are reported as added; the rest of the checked infos
            // are reported as updated.
            List<CalendarInfo> unchangedInfos = accountHelper.updateCalendarInfos(account, oldCalendarInfos);
            for (CalendarInfo unchanged : unchangedInfos) {
                oldCalendarInfos.remove(unchanged);
            }

            addNames(added, unchangedInfos);
            addNames(updated, oldCalendarInfos);
        }

        List<String>[] result = new List[3];
        result[0] = added;
        result[1] = deleted;
        result[2] = updated;

        return result;
    }

    /**
     * Values come from the saved state first, then from the existing account, and otherwise stay
     * at the defaults above, with the interval taken from the stored CalDAV default. Every widget
     * must already be bound, since all of them are written at the end.
     */
    private void loadSettings(Bundle bundle) {
        boolean autoForgetCTag = false;
        Interval interval = null;
        boolean ignoreEmptyEventBody = false;
        NetworkTypeWidget.NETWORK_TYPE networkType = NetworkTypeWidget.NETWORK_TYPE.ALL;
        List<WlanItem> wlans = new ArrayList<WlanItem>();
        String name = null;
        boolean allowEmailReminders = false;

        if (bundle != null) {
            autoForgetCTag = bundle.getBoolean("forgetCTag");
            allowEmailReminders = bundle.getBoolean("allowEmailReminders");
            interval = (Interval) bundle.getSerializable("interval");
            // The network type is restored by ordinal, as written in onSaveInstanceState. Reordering
            // NETWORK_TYPE constants changes what a restored value maps to.
            networkType = NetworkTypeWidget.NETWORK_TYPE.values()[bundle.getInt("networkType")];
            wlans = (List<WlanItem>) bundle.getSerializable("wlanItems");
            name = bundle.getString("name");
            ignoreEmptyEventBody = bundle.getBoolean("ignoreEmptyEventBody");
        } else {
            if (account != null) {
                autoForgetCTag = accountHelper.isForgetCTag(account);
                allowEmailReminders = accountHelper.allowEmailReminders(account);
                interval = accountHelper.getInterval(account);
                networkType = accountHelper.getNetworkType(account);
                wlans = accountHelper.getNetworkPinning(account);
                name = accountHelper.getName(account);
                ignoreEmptyEventBody = accountHelper.isIgnoreEmptyEventBody(account);
            } else {
                interval = PreferenceStore.getInstance(getContext()).getCaldavInterval();
            }
        }

        forgetCTagBox.setChecked(autoForgetCTag);
        allowEmailRemindersBox.setChecked(allowEmailReminders);
        ignoreEmptyBodyBox.setChecked(ignoreEmptyEventBody);
        // The second argument is 15 minutes in milliseconds: 15 * 60 * 1000 = 900000.
        intervalWidget.setInterval(interval, 15 * 60 * 1000L);
        networkTypeWidget.setFilter(networkType, wlans, CaldavSetupFragment.this);
        nameView.setName(name);
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.fragment_caldavsettings_subtitle);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_caldav_title);
    }

    @Override
    public void onClick(View v) {
        // The button is briefly disabled so quick repeated taps do not start several
        // confirmations; the rest of the flow is left to ReloadClickListener.
        ClickDebouncer.disableTemporarily(v);
        intervalWidget.confirmInterval(new ReloadClickListener(this));
    }

    /**
     * Runs saveCalendars in doInBackground and turns its three name lists into dialogs in
     * onSuccess.
     */
    class SaveTask extends BaseProgressTask<Void, List<String>[]> {
        final CaldavSetupFragment fragment = CaldavSetupFragment.this;

        private SaveTask(Activity context, LoadingPanelView loadingPanel) {
            super(context, loadingPanel);
        }

        @Override
        protected List<String>[] doInBackground(Void v) throws Exception {
            return saveCalendars();
        }

        @Override
        protected void onSuccess(List<String>[] result) {
            super.onSuccess(result);
            boolean syncautomatically;

            // Settings are stored and the job rescheduled only when a calendar was added or
            // updated; a result with only deletions skips storeSettings.
            if (result[0].size() > 0 || result[2].size() > 0) {
                storeSettings();
                syncautomatically = ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY);

                // If this account syncs automatically but device-wide auto sync is off, the master
                // sync dialog is shown instead and its dismiss listener gets the result; the
                // update dialog below is then not shown from here.
                if (syncautomatically && !ContentResolver.getMasterSyncAutomatically()) {
                    DialogFactory.showMasterSyncDialog(requireActivity(), new ProcessAccountDismissListener(this, result));

                    return;
                }
            } else {
                syncautomatically = ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY);
                LOG.info("Account was deleted.");
            }

            DialogFactory.showCalendarUpdateDialog(account, requireActivity(), result[0], result[1], result[2],
                    syncautomatically, new ReloadOnDismissListener(this));
        }
    }

    /**
     * Names the screen that openNextFragment navigates to.
     */
    public Class<? extends CalDavOverviewFragment> deliverResult() {
        return CalDavOverviewFragment.class;
    }

    /**
     * Keys must match those read in onViewCreated: "calendars", "checkedCalendars", "username",
     * "password", "calendaruri".
     */
    public static Bundle createArguments(String calendarUri, List<ConnectionWrapper> calendars,
            List<ConnectionWrapper> checkedCalendars, String username, String password) {
        Bundle bundle = new Bundle();

        // Lists.newArrayList copies into an ArrayList, which is Serializable, so the bundle
        // accepts the lists whatever List type the caller passed.
        bundle.putSerializable("calendars", Lists.newArrayList(calendars));
        bundle.putSerializable("checkedCalendars", Lists.newArrayList(checkedCalendars));
        bundle.putString("username", username);
        bundle.putString("password", password);
        bundle.putString("calendaruri", calendarUri);

        return bundle;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match those read in loadSettings; the network type is written as its
        // ordinal.
        outState.putSerializable("interval", intervalWidget.getInterval());
        outState.putInt("networkType", networkTypeWidget.getNetworkType().ordinal());
        outState.putSerializable("wlanItems", networkTypeWidget.getPinnedNetworks());
        outState.putBoolean("forgetCTag", forgetCTagBox.isChecked());
        outState.putBoolean("allowEmailReminders", allowEmailRemindersBox.isChecked());
        outState.putBoolean("ignoreEmptyEventBody", ignoreEmptyBodyBox.isChecked());
        outState.putString("name", nameView.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_caldavsettings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created first because getAccount, the merge below and loadSettings all use it.
        accountHelper = new AccountHelper(getActivity());

        view.findViewById(R.id.fragment_caldavsettings_create).setOnClickListener(this);

        calendars = (List<ConnectionWrapper>) getArguments().getSerializable("calendars");
        checkedCalendars = (List<ConnectionWrapper>) getArguments().getSerializable("checkedCalendars");
        username = getArguments().getString("username");
        password = getArguments().getString("password");
        calendarUri = getArguments().getString("calendaruri");
        // One SaveTask is built per view creation, and startSave executes this same instance.
        saveTask = new SaveTask(getActivity(), getLoadingPanel());

        forgetCTagBox = (HelpCheckBox) view.findViewById(R.id.fragment_caldavcreate_forget_ctag);
        allowEmailRemindersBox = (HelpCheckBox) view.findViewById(R.id.fragment_caldavsettings_allow_email_reminders);
        ignoreEmptyBodyBox = (HelpCheckBox) view.findViewById(R.id.fragment_caldavsettings_ignore_empty_event_body);
        intervalWidget = (IntervalWidget) view.findViewById(R.id.fragment_caldavcreate_interval);
        networkTypeWidget = (NetworkTypeWidget) view.findViewById(R.id.fragment_caldavcreate_network);
        nameView = (NameView) view.findViewById(R.id.view_name);

        LOG.trace("Calendars got with intent: {}", calendars);
        // Null here means saveCalendars will create a new account if any calendar is checked.
        account = accountHelper.getAccount(calendarUri, username);

        // For an existing account, its stored calendar infos are merged with the passed
        // connections before saveCalendars reads calendars.
        if (account != null) {
            calendars = ConnectionWrapper.mergeConnections(ConnectionWrapper.fromCalendarInfos(
                    accountHelper.getCalendarInfos(account)), calendars, false);
        }

        // Called last because it writes into the widgets bound above; a non-null
        // savedInstanceState wins over the account's stored settings.
        loadSettings(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The network widget gets the result first; only results it does not handle go to the
        // superclass.
        if (!networkTypeWidget.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same order as for activity results: the widget first, the superclass only if the widget
        // does not handle it.
        if (!networkTypeWidget.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void addNames(List<String> names, List<CalendarInfo> calendarInfos) {
        for (CalendarInfo calendarInfo : calendarInfos) {
            names.add(calendarInfo.getDisplayName());
        }
    }

    final void openNextFragment() {
        navigateTo(deliverResult());
    }

    /**
     * Executes the SaveTask built in onViewCreated, so onViewCreated must have run first.
     */
    final void startSave() {
        saveTask.execute();
    }

    /**
     * Needs a non-null account; onSuccess calls it only when something was added or updated, which
     * happens only once an account exists or was just created.
     */
    private void storeSettings() {
        Interval interval = intervalWidget.getInterval();
        LOG.info("Storing settings in account manager. interval: {}, in ms.", interval);
        accountHelper.setInterval(account, interval);
        accountHelper.setNetworkType(account, networkTypeWidget.getNetworkType());
        accountHelper.setNetworkPinning(account, networkTypeWidget.getPinnedNetworks());
        accountHelper.setForgetCTag(account, forgetCTagBox.isChecked());
        accountHelper.setName(account, nameView.getName());
        accountHelper.setIgnoreEmptyEventBody(account, ignoreEmptyBodyBox.isChecked());

        // If the email reminder setting changed, store it and update the calendars
        if (accountHelper.allowEmailReminders(account) != allowEmailRemindersBox.isChecked()) {
            accountHelper.setAllowEmailReminders(account, allowEmailRemindersBox.isChecked());
            accountHelper.updateCalendarInfos(account);
            LOG.info("Allowing emails changed to: " + allowEmailRemindersBox.isChecked());
        }

        // The interval also becomes the stored CalDAV default that loadSettings uses when no
        // account exists.
        PreferenceStore.getInstance(getContext()).setCaldavInterval(interval);
        // The first due time is now, unless the interval has any day set; then it is
        // computeNextSync of now minus one interval length, so with a 900000 ms interval the base
        // is now - 900000.
        long firstDueDate = System.currentTimeMillis();

        if (interval.hasAnyDay()) {
            firstDueDate = interval.computeNextSync(System.currentTimeMillis() - interval.getInterval());
        }

        // The Who carries the account name, the first due time, the interval and the network
        // filter, and retriggerJob gets it under the tag CaldavCreate.
        Who who = new Who(Schedule.TYPE.CALDAV, 0L, account.name, firstDueDate, interval, 0,
                networkTypeWidget.getNetworkType(), networkTypeWidget.getPinnedNetworks());
        JobService.retriggerJob("CaldavCreate", getContext(), who);
    }
}
