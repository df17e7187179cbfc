/*
 * Lets the user choose which calendars of a CalDAV server to connect, and turns that choice into
 * account changes. onViewCreated reads the server calendars, credentials and URI from the
 * arguments. It merges them with the calendars stored on a matching account and fills a sectioned
 * list whose selection survives recreation through the saved state. The create button checks the
 * selection. Unchecking a connected calendar asks for confirmation, an empty selection asks a
 * different question, and otherwise the setup chooser opens. CreateAccountTask computes connected,
 * unconnected and unchanged names in the background, creating or updating the account, and its
 * summary dialog leads on to the overview screen.
 */
package tk.beldavio.ical.caldav.setup;

import android.accounts.Account;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import java.util.Collections;
import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.icalimportexport.R;
import tk.beldavio.ical.adapters.CalDavCalendarAdapter;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.caldav.ConnectionWrapper;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.services.jobservice.Who;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.caldav.AccountHelper;

public class CaldavCreateFragment extends BaseCalendarFragment implements View.OnClickListener {

    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.CalDavCreateActivity");

    /**
     * Built in onViewCreated and sorted in setupCalendarList; it holds every calendar shown in the
     * list, connected or not.
     */
    private List<ConnectionWrapper> connections;

    private SectionListView calendarList;

    private CalDavCalendarAdapter calendarAdapter;

    private AccountHelper accountHelper;

    /**
     * Package-visible so that SelectionDialogListener can run it; a new instance is made in each
     * onViewCreated.
     */
    CreateAccountTask createTask;

    /**
     * Null until an account for this URI and username exists; collectCalendarChanges assigns it
     * when it creates one.
     */
    private Account account;

    private String username;

    private String password;

    private String calendarUri;

    private void setupCalendarList(Bundle savedInstanceState) {
        calendarAdapter = new CalDavCalendarAdapter(username, getResources());
        // Sorting happens in place, so connections keeps the same order the adapter shows.
        Collections.sort(connections);
        calendarAdapter.setItems(connections);
        if (savedInstanceState != null) {
            // Restores the selection that onSaveInstanceState stored under the same key; the raw
            // cast matches the ArrayList written there.
            calendarAdapter.getSelectedConnections().addAll((List) savedInstanceState.getSerializable("checkedCalendars"));
        }
        calendarList.setAdapter(calendarAdapter);
    }

    // Add every connected calendar we are not connected anymore to the list of calendars to remove.
    private List<String>[] collectCalendarChanges()
            throws Exception
    {
        // What is already known and found on a server
        List<CalendarInfo> previousInfos = new ArrayList<CalendarInfo>();
        for (ConnectionWrapper connectionWrapper : connections) {
            if (connectionWrapper.isConnected()) {
                previousInfos.add(connectionWrapper.getInfo());
            }
        }

        // What is checked
        List<CalendarInfo> selected = new ArrayList<CalendarInfo>();
        for (ConnectionWrapper checkedConnection : calendarAdapter.getSelectedConnections()) {
            // Removing each selected info leaves previousInfos holding only the calendars that
            // were connected and are now unchecked. Example: with A and B connected and B and C
            // checked, previousInfos ends as [A] and selected as [B, C].
            previousInfos.remove(checkedConnection.getInfo());
            selected.add(checkedConnection.getInfo());
        }

        List<String> unconnected = new LinkedList<String>();
        List<String> connected = new LinkedList<String>();
        List<String> unchanged = new LinkedList<String>();

        // Add all previouslyConnected items
        addCalendarNames(unconnected, previousInfos);

        // Without an account, nothing is created unless at least one calendar is selected, so an
        // empty selection leaves the connected list empty.
        if (account == null) {
            // Add all selected as new
            if (selected.size() > 0) {
                account = accountHelper.createAccount(calendarUri, username, password, selected);
                addCalendarNames(connected, selected);
            }
        } else {
            // Update and remove all previous that are not in selected list anymore
            List<CalendarInfo> added = accountHelper.updateCalendarInfos(account, selected);
            for (CalendarInfo addedInfo: added) {
                selected.remove(addedInfo);
            }
            addCalendarNames(connected, added);

            addCalendarNames(unchanged, selected);
        }

        // The index order is fixed as 0 connected, 1 unconnected, 2 unchanged, and
        // CreateAccountTask.onSuccess reads the array in that order.
        return new List[]{connected, unconnected, unchanged};

    }

    private void addCalendarNames(List<String> list, List<CalendarInfo> infos) {
        for (CalendarInfo info : infos) {
            list.add(info.getDisplayName());
        }
    }

    final void startNextScreen() {
        navigateTo(buildResultIntent());
    }

    private void checkSelectionAndProceed() {
        List<String> unconnected = new LinkedList<>();
        Set selected = calendarAdapter.getSelectedConnections();
        for (ConnectionWrapper connection : connections) {
            // Collects the connected calendars the user unchecked; only these trigger the
            // unconnect dialog.
            if (connection.isConnected() && !selected.contains(connection)) {
                unconnected.add(connection.getInfo().getDisplayName());
            }
        }

        if (unconnected.size() == 0) {
            // Nothing was unchecked and nothing is selected; confirming this dialog moves straight
            // to the next screen through RefreshDialogListener.
            if (selected.size() == 0) {
                DialogFactory.createConfirmDialog(getContext(), R.string.fragment_calcreate_no_calendar_selected_title,
                        R.string.fragment_calcreate_no_calendar_selected_message, new RefreshDialogListener(this), null);
            } else {
                openCalendarChooser();
            }
        } else {
            // SelectionDialogListener uses the size of selected to choose between running
            // CreateAccountTask and opening the chooser.
            DialogFactory.showUnconnectDialog(getActivity(), unconnected, new SelectionDialogListener(this, selected));
        }
    }

    final void openCalendarChooser() {
        // Passes the full list and a list copy of the selected set, plus credentials and URI, to
        // CaldavSetupFragment with request code 0.
        startFragmentForResult(CaldavSetupFragment.class, CaldavSetupFragment.createArguments(calendarUri, connections, Lists.newArrayList(calendarAdapter.getSelectedConnections()), username, password), 0, true);

    }

    @Override protected String getSubtitle() {
        return getString(R.string.fragment_caldavchoosecalendars_subtitle);
    }

    @Override protected String getTitle() {
        return getString(R.string.fragment_caldav_title);
    }

    @Override public void onClick(View v) {
        // Disables the view for a moment so that a quick second tap does not run the selection
        // check again.
        ClickDebouncer.disableTemporarily(v);
        checkSelectionAndProceed();
    }

    public Class<? extends CalDavOverviewFragment> buildResultIntent() {
        return CalDavOverviewFragment.class;
    }


    /**
     * Copies the calendars into an ArrayList because putSerializable needs a Serializable value,
     * and the given List type is not known to be one.
     */
    public static Bundle createArguments(String calendarUri, List<CalendarInfo> connection, String username, String password) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("calendars", Lists.newArrayList(connection));
        bundle.putString("username", username);
        bundle.putString("password", password);
        bundle.putString("calendaruri", calendarUri);
        return bundle;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as an ArrayList copy so that the set can be serialized; setupCalendarList reads
        // it back under the same key.
        outState.putSerializable("checkedCalendars", Lists.newArrayList(calendarAdapter.getSelectedConnections()));
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_caldavchoosecalendars, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        accountHelper = new AccountHelper(getActivity());
        calendarList = (SectionListView) view.findViewById(R.id.fragment_caldavcreate_listview);
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_caldavcalendar_header, calendarList, false);
        calendarList.setPinnedHeaderView(header);
        calendarList.addFooterView(LayoutInflater.from(getContext()).inflate(R.layout.view_list_view_actionbutton_footer, calendarList, false), null, false);
        view.findViewById(R.id.fragment_caldavcreate_create).setOnClickListener(this);

        // The arguments are expected to come from createArguments; these keys match the ones it
        // writes.
        connections = ConnectionWrapper.fromCalendarInfos((List<CalendarInfo>) getArguments().getSerializable("calendars"));
        username = getArguments().getString("username");
        password = getArguments().getString("password");
        calendarUri = getArguments().getString("calendaruri");

        createTask = new CreateAccountTask(getActivity(), getLoadingPanel());

        LOG.trace("Calendars got with intent: {}", connections);
        // Looks up an existing account for this URI and username. When one exists, the calendars
        // stored on it are merged with the server list before the list is built.
        account = accountHelper.getAccount(calendarUri, username);

        connections = account == null ?
            connections :
        	// Update with current list
            ConnectionWrapper.mergeConnections(ConnectionWrapper.fromCalendarInfos(
                    accountHelper.getCalendarInfos(account)),
                    connections, true);

        // Must come after the merge, because the adapter takes connections as they stand at this
        // point.
        setupCalendarList(savedInstanceState);

    }

    /**
     * Runs collectCalendarChanges on the background thread because it may create or update the
     * account. On success it removes the scheduled job for the account and shows the change
     * summary.
     */
    class CreateAccountTask extends BaseProgressTask<Void, List<String>[]> {
        // Outer fragment, used by the dismiss listener
        final CaldavCreateFragment fragment = CaldavCreateFragment.this;

        private CreateAccountTask(Activity activity, LoadingPanelView loadingPanel) {
            super(activity, loadingPanel);
        }

        @Override protected List<String>[] doInBackground(Void aVoid) throws Exception {
            List<String>[] changes = collectCalendarChanges();
            return changes;
        }

        @Override protected void onSuccess(List<String>[] strings) {
            super.onSuccess(strings);
            LOG.info("Account was deleted.");
            // The job to remove is identified by this account's name, using the account that
            // collectCalendarChanges found or created.
            JobService.removeJob("CaldavCreate", getContext(), new Who(Schedule.TYPE.CALDAV, 0L, account.name, 0L, null, 0, null, null));
            // Dismissing the summary, whichever way it is closed, calls startNextScreen through
            // RefreshOnDismissListener.
            DialogFactory.showCalendarUpdateDialog(account, getActivity(), strings[0], strings[1], strings[2], false, new RefreshOnDismissListener(this));
        }
    }
}
