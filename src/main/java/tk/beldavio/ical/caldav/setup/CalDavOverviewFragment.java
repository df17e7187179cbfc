/*
 * Lists every calendar of every account that AccountHelper reports, along with its latest job and
 * sync settings, and links out to connect, edit, open, delete and settings screens. onViewCreated
 * builds the list, creates AccountLoadTask and registers SyncStatusReceiver; onDestroyView
 * unregisters the receiver. onResume, onRefresh, the end of a sync and a finished delete all call
 * cancelLoadTask, which runs the loader again, and the loader's onSuccess replaces the adapter's
 * items. While a sync runs, the receiver hides and unhides single rows by account value and
 * chapter id.
 */
package tk.beldavio.ical.caldav.setup;

import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.ralrenor.sardine.oauth.TokenSet;

import java.util.LinkedList;
import java.util.List;

import app.task.BackgroundTask;
import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.ical.adapters.CalDavOverviewAdapter;
import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.broadcasting.SIGNAL;
import tk.beldavio.ical.broadcasting.SignalFilter;
import tk.beldavio.ical.broadcasting.SignalFilters;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.dashboard.OAuthFragment;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.caldav.CalendarJobInfo;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.caldav.AccountLegacyConverter;
import tk.beldavio.ical.tools.caldav.MigrationException;
import tk.beldavio.icalimportexport.R;

public class CalDavOverviewFragment extends BaseCalendarFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        CalDavOverviewAdapter.OverviewActionListener
{
  private View connectButton;
  private View settingsButton;
  /**
   * Created once in onViewCreated and run again each time cancelLoadTask is called.
   */
  private BackgroundTask<?, ?> loadTask;
  private CalDavOverviewAdapter accountAdapter;
  private Database dataStore;
  /**
   * Package-visible so that CreateCalDavTask can reach it through its listener's overview field.
   */
  AccountHelper accountHelper;
  private BroadcastReceiver syncReceiver = new SyncStatusReceiver();

  /**
   * Runs in AccountLoadTask's background step. Legacy accounts are migrated first so that they
   * appear in the list. It builds one row per calendar, not per account, so an account with three
   * calendars gives three rows that share its name, sync flag and interval.
   */
  private List<CalendarJobInfo> loadAccountItems() throws MigrationException {
    AccountLegacyConverter.migrateLegacyAccounts(accountHelper, getActivity());
    Account[] accounts = accountHelper.getICalAccounts();

    List<CalendarJobInfo> calendarInfoList = new LinkedList<>();
    for (Account account : accounts) {
      for (CalendarInfo calendarInfo : accountHelper.getCalendarInfos(account)) {
        Schedule schedule = dataStore.getScheduleByAccount(
                calendarInfo.getUsername(),
                calendarInfo.getFullUri()
        );
        // The job stays null when no schedule matches the calendar's username and full URI.
        Job job = null;
        if (null != schedule) {
          job = dataStore.getLatestJob(schedule.getId());
        }
        // Automatic sync is an account-level setting for the calendar authority, so every row of
        // the same account gets the same value.
        boolean synchronized_ = ContentResolver.getSyncAutomatically(account, CalendarContract
                .AUTHORITY);

        Interval interval = accountHelper.getInterval(account);

        CalendarJobInfo calendarJobInfo = new CalendarJobInfo(
                calendarInfo,
                job,
                account.name,
                accountHelper.getName(account),
                synchronized_,
                interval.getInterval()
        );

        calendarInfoList.add(calendarJobInfo);
      }

    }

    return calendarInfoList;
  }

  private void showSettings() {

    Preferences prefs = PreferenceStore.getInstance(getContext());
    DialogFactory.showItemContextDialog(
            getContext(),
            R.layout.settings_caldavoverview,
            R.string.fragment_caldavoverview_settings_text,
            new OverviewSettingsListener(this, prefs)
    );
  }

  /**
   * Does nothing when loadTask is null or its isRunning() reports true. It is called on refresh, at the
   * end of a sync, after a delete, and from onResume().
   */
  final void cancelLoadTask() {
    if (null != loadTask && !loadTask.isRunning()) {
      loadTask.execute();
    }
  }

  @Override
  public void onDestroyView() {
    getContext().unregisterReceiver(syncReceiver);
    super.onDestroyView();
  }

  @Override
  public void onResume() {
    super.onResume();
    cancelLoadTask();
  }

  @Override
  protected String getSubtitle() {
    return getString(R.string.fragment_caldavoverview_subtitle);
  }

  @Override
  protected String getTitle() {
    return getString(R.string.fragment_caldav_title);
  }

  @Override
  public void onClick(View v) {
    ClickDebouncer.disableTemporarily(v);
    if (v == connectButton) {
      getStartActivity().startFragment(
              CalDavProvidersFragment.class,
              new Bundle(),
              0,
              true
      );
    } else if (v == settingsButton) {
      showSettings();
    }
  }

  @Override
  protected boolean hasLoadingPanel() {
    return true;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Reading the item through parent.getAdapter() keeps the position in step with whatever
    // wrapper the list puts around accountAdapter.
    CalendarJobInfo item = (CalendarJobInfo) parent.getAdapter().getItem(position);
    Bundle arguments = OneCaldavFragment.createArguments(
            item.getCalendarInfo(),
            item.getName()
    );
    getStartActivity().startFragment(
            buildResultIntent(),
            arguments,
            0,
            true
    );
  }

  @Override
  public void onRefresh() {
    cancelLoadTask();
  }

  public Class<? extends OneCaldavFragment> buildResultIntent() {
    return OneCaldavFragment.class;
  }

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
  ) {
    return inflater.inflate(R.layout.fragment_caldavoverview, container, false);
  }

  @Override
  public void onDelete(final CalendarJobInfo job) {
    // The confirm listener runs the delete through CreateCalDavTask, and the negative action gets
    // no listener.
    DialogFactory.showDeleteGenericDialog(
            getContext(),
            job.getName(),
            new CreateConfirmListener(this, job),
            null
    );
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // These must be set before loadTask first runs, because loadAccountItems reads both of them.
    dataStore = Database.getInstance(getActivity());
    accountHelper = new AccountHelper(getActivity());

    connectButton = view.findViewById(R.id.fragment_caldavoverview_connect);
    settingsButton = view.findViewById(R.id.fragment_caldavoverview_settings);

    connectButton.setOnClickListener(this);
    settingsButton.setOnClickListener(this);

    SectionListView listView = (SectionListView) view.findViewById(R.id.fragment_caldavoverview_listview);
    View actionButton = LayoutInflater.from(getContext())
            .inflate(R.layout.view_list_view_actionbutton_footer, listView, false);
    // The footer is added as not selectable, so it takes part in neither item clicks nor adapter
    // positions as a data row.
    listView.addFooterView(
            actionButton, null,
            false
    );

    View dummy = LayoutInflater.from(getActivity())
            .inflate(R.layout.list_item_caldavoverview_header, listView, false);
    listView.setPinnedHeaderView(dummy);

    accountAdapter = new CalDavOverviewAdapter(this, getResources());
    listView.setAdapter(accountAdapter);
    listView.setOnItemClickListener(this);
    listView.setEmptyView(view.findViewById(R.id.fragment_caldavoverview_empty));

    // Created here but not run; the first load comes from onResume, which follows onViewCreated.
    loadTask = new AccountLoadTask(getActivity());

    // Paired with the unregisterReceiver call in onDestroyView.
    getContext().registerReceiver(syncReceiver, Broadcaster.syncIntentFilter());
  }

  @Override
  public void onEdit(final CalendarJobInfo job) {
    // A password for which TokenSet.parse returns non-null opens OAuthFragment. Any other password
    // opens CalDavConnectFragment, which auto-connects because createUriArguments sets
    // "caldavuri".
    if (TokenSet.parse(job.getCalendarInfo().getPassword()) != null) {
      Bundle args = OAuthFragment.createArguments(
              job.getCalendarInfo().getServerUrl(),
              job.getCalendarInfo().getUsername(),
              job.getCalendarInfo().getPassword()
      );
      getStartActivity().startFragment(
              OAuthFragment.class,
              args,
              0,
              true
      );
    } else {
      Bundle args = CalDavConnectFragment.createUriArguments(
              job.getCalendarInfo()
                      .getServerUrl(),
              job.getCalendarInfo()
                      .getUsername(),
              job.getCalendarInfo()
                      .getPassword()
      );
      getStartActivity().startFragment(
              CalDavConnectFragment.class,
              args,
              0,
              true
      );
    }
  }

  private class AccountLoadTask extends BaseProgressTask<Void, List<CalendarJobInfo>> {
    private AccountLoadTask(Activity activity) {
      super(activity, getLoadingPanel());
    }

    @Override
    protected List<CalendarJobInfo> doInBackground(Void unused) throws MigrationException {

      return loadAccountItems();
    }

    @Override
    protected void onSuccess(List<CalendarJobInfo> results) {
      super.onSuccess(results);

      // Replaces all rows with the new list after the base class has handled its success steps.
      accountAdapter.setItems(results);
    }
  }

  private class SyncStatusReceiver extends BroadcastReceiver {
    private SignalFilter signalHelper = SignalFilters.allSyncFilter();

    @Override
    public void onReceive(Context context, Intent intent) {
      // Ignores intents that are not sync signals.
      if (!signalHelper.matchesIntent(intent)) {
        return;
      }

      // Broadcaster sends the signal as the action.
      SIGNAL signal = signalHelper.getSignalFromAction(intent);

      // getValue takes no intent, so it reads what the filter kept from the calls above it, and
      // these calls have to stay in this order.
      if (signal.isRunning()) {
        String extra = signalHelper.getChapterId(intent);

        if (extra != null) {
          // A chapter that finished or failed shows its row again, any other running chapter
          // signal hides it, and a signal with no chapter id is ignored.
          if (SIGNAL.CHAPTER_FINISHED.equals(signal) || SIGNAL.CHAPTER_FAILED.equals(signal)) {
            accountAdapter.unhide((String) signalHelper.getValue(), extra);
          } else {
            accountAdapter.hide((String) signalHelper.getValue(), extra);
          }
        }
      } else {
        // When the sync is no longer running, every row for the value is shown again (a null
        // chapter) and the list is reloaded.
        accountAdapter.unhide((String) signalHelper.getValue(), null);
        cancelLoadTask();
      }
    }
  }
}
