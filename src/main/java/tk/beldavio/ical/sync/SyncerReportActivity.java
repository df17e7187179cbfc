/*
 * Shows why an account or schedule sync failed, as ViewPager pages of a global error page plus one
 * page per calendar with problems. Intent extras choose the subject, either an account name or a
 * schedule id, and the static create*Args methods build those extras. They also choose one of
 * three paths: an immediate re-sync, a serialized ErrorCollector read from a content URI by
 * LoadReportTask, or a single exception. handleOperation lets resolution results prune empty-body
 * errors from the shown pages. The report entry behind the URI is deleted in onDestroy.
 */
package tk.beldavio.ical.sync;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.ToolbarActivity;
import tk.beldavio.ical.caldav.setup.CalDavOverviewFragment;
import tk.beldavio.ical.schedule.ExportFragment;
import tk.beldavio.ical.schedule.ImportFragment;
import tk.beldavio.ical.schedule.ScheduleDetailFragment;
import tk.beldavio.ical.schedule.TransferFragment;
import tk.beldavio.ical.exceptions.EmptyEventBodyException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.notify.NotificationHelper;
import tk.beldavio.ical.notify.NotificationIds;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.backstack.BackStack;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.icalimportexport.R;

public class SyncerReportActivity extends ToolbarActivity implements View.OnClickListener {
  private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.sync.SyncerReportActivity");
  /**
   * Intent extra keys; each create*Args builder and onCreate must use the same keys for the intent
   * to be read back.
   */
  private static String EXTRA_EXCEPTION = "exception";

  private static String EXTRA_DATA = "data";
  private static String EXTRA_ACCOUNT_NAME = "accountname";
  private static String EXTRA_SCHEDULE_ID = "scheduleId";
  private static String EXTRA_SYNC_AGAIN = "syncagain";
  private View syncAgainButton;

  private View editAccountButton;

  private Schedule schedule;

  private ViewPager viewPager;

  private AccountHelper accountHelper;

  private Account account;

  private ReportPagerAdapter pagerAdapter;

  /**
   * collectorUri must belong to a content provider of this package, or LoadReportTask rejects it;
   * the entry is deleted when the activity is destroyed.
   */
  public static Bundle createDataArgs(String accountName, Uri collectorUri) {
    Bundle args = new Bundle();

    args.putString(EXTRA_ACCOUNT_NAME, accountName);
    args.putParcelable(EXTRA_DATA, collectorUri);
    return args;
  }

  public static Bundle createSyncAgainArgs(String accountName) {
    Bundle args = new Bundle();

    args.putString(EXTRA_ACCOUNT_NAME, accountName);
    args.putBoolean(EXTRA_SYNC_AGAIN, true);
    return args;
  }

  public static Bundle createAccountExceptionArgs(String accountName, Exception e) {
    Bundle args = new Bundle();
    args.putString(EXTRA_ACCOUNT_NAME, accountName);
    args.putSerializable(EXTRA_EXCEPTION, e);
    return args;
  }

  public static Bundle createScheduleSyncAgainArgs(long scheduleId) {
    Bundle args = new Bundle();
    args.putLong(EXTRA_SCHEDULE_ID, scheduleId);
    args.putBoolean(EXTRA_SYNC_AGAIN, true);
    return args;
  }

  public static Bundle createScheduleExceptionArgs(long scheduleId, Exception e) {
    Bundle args = new Bundle();
    args.putLong(EXTRA_SCHEDULE_ID, scheduleId);
    args.putSerializable(EXTRA_EXCEPTION, e);
    return args;
  }

  /**
   * Returns null, after logging, for an empty name or a name matching no iCal account; onCreate
   * then shows the loading failure unless a schedule was found.
   */
  private Account findAccount(String accountName) {
    if (!TextUtils.isEmpty(accountName)) {
      for (Account account : accountHelper.getICalAccounts()) {
        if (accountName.equals(account.name)) {
          return account;
        }
      }
    }
    LOG.error("Account: [{}], could not be found…", accountName);
    return null;
  }

  /**
   * Only content URIs whose authority resolves to a provider declared by this same package pass.
   * For example, a file URI, a URI with no authority, or another app's provider all return false.
   */
  private boolean isOwnProviderUri(Uri uri) {
    if (uri == null || !"content".equals(uri.getScheme()) || uri.getAuthority() == null) {
      return false;
    }
    ProviderInfo info = getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
    return info != null && getPackageName().equals(info.packageName);
  }

  private void showLoadingFailed() {
    Toast.makeText(this, R.string.activity_syncerreport_report_loading_failed, Toast.LENGTH_SHORT).show();
    startActivity(new Intent(this, Constants.launcherClass));
    finish();
  }

  /**
   * Account reports use the account's display name and fall back to account.name. Schedule reports
   * choose the header by type, with EXPORT and IMPORT handled explicitly and any other type
   * treated as a transfer. It relies on onCreate having ensured that account or schedule is set.
   */
  private void updateTitle() {
    final String topText;
    String subText;

    if (account != null) {
      topText = getString(R.string.activity_syncerreport_title);
      subText = accountHelper.getName(account);
      if (TextUtils.isEmpty(subText)) {
        subText = account.name;
      }
    } else {

      switch (schedule.getType()) {
        case EXPORT:
          topText = getString(R.string.notification_schedule_export_some_failed);
          break;

        case IMPORT:
          topText = getString(R.string.notification_schedule_import_some_failed);
          break;

        default:
          topText = getString(R.string.notification_schedule_transfer_some_failed);
          break;
      }

      subText = schedule.getName();
      // Falls back to the calendar name, then wraps it in the schedule title. A transfer with a
      // destination becomes "source&rarr;destination" before wrapping. With no calendar, the empty
      // name is wrapped as is.
      if (TextUtils.isEmpty(subText)) {
        if (schedule.getCalendar() != null) {
          subText = schedule.getCalendar().getName();
        }

        // For example, a nameless transfer from "Work" to "Home" fills the schedule title format
        // with "Work&rarr;Home".
        subText = getString(R.string.notification_schedule_title, schedule.getType() == Schedule.TYPE.TRANSFER && schedule.getDestinationCalendar() != null ? subText + "&rarr;" + schedule.getDestinationCalendar().getName() : subText);
      }
    }

    getSupportActionBar().setTitle(topText);
    getSupportActionBar().setSubtitle(subText);
  }

  /**
   * Builds the back stack StartActivity opens with: the CalDAV overview for an account, or the
   * type's list fragment topped by the schedule's detail screen. When neither exists, the support
   * flag is set instead.
   */
  private void openEditor() {
    Intent intent = new Intent(this, StartActivity.class);
    if (account != null) {
      BackStack backStack = new BackStack();
      backStack.addFragment(CalDavOverviewFragment.class);
      backStack.putInto(intent);
    } else {
      BackStack backStack = new BackStack();
      if (schedule != null) {
        if (schedule.getType() == Schedule.TYPE.EXPORT) {
          backStack.addFragment(ExportFragment.class);
        } else if (schedule.getType() == Schedule.TYPE.IMPORT) {
          backStack.addFragment(ImportFragment.class);
        } else if (schedule.getType() == Schedule.TYPE.TRANSFER) {
          backStack.addFragment(TransferFragment.class);
        }
        backStack.addFragment(ScheduleDetailFragment.class, ScheduleDetailFragment.createScheduleIdArguments(null, schedule.getId(), schedule.getType()));
      } else {
        backStack.setShowSupport(true);
      }
      backStack.putInto(intent);
    }
    startActivity(intent);
  }

  /**
   * The same "SyncerReport" tag is used for both paths; only the target passed to startJob
   * differs.
   */
  private void syncNow() {
    if (account != null) {
      JobService.startJob("SyncerReport", this, JobService.whoFromAccount(this, account));
      Toast.makeText(this, R.string.activity_syncerreport_syncstarted, Toast.LENGTH_SHORT).show();
    } else {
      JobService.startJob("SyncerReport", this, JobService.whoFromSchedule(schedule));
      Toast.makeText(this, R.string.activity_syncerreport_syncstarted, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onClick(View view) {
    ClickDebouncer.disableTemporarily(view);

    if (view == syncAgainButton) {
      syncNow();
      finish();
    } else if (view == editAccountButton) {
      openEditor();
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_syncerreport);

    syncAgainButton = findViewById(R.id.activity_syncerreport_syncagain);
    editAccountButton = findViewById(R.id.activity_syncerreport_editaccount);

    syncAgainButton.setOnClickListener(this);
    editAccountButton.setOnClickListener(this);
    viewPager = (ViewPager) findViewById(R.id.activity_syncerreport_viewpager);

    LoadingPanelView loadingPanelView = (LoadingPanelView) findViewById(R.id.loading);

    accountHelper = new AccountHelper(this);
    // The account name takes precedence when both extras are present, so the schedule is never
    // loaded in that case.
    if (getIntent().hasExtra(EXTRA_ACCOUNT_NAME)) {
      account = findAccount(getIntent().getStringExtra(EXTRA_ACCOUNT_NAME));
    } else if (getIntent().hasExtra(EXTRA_SCHEDULE_ID)) {
      try {
        // hasExtra was checked first, so the default 0 is only a formality.
        schedule = Database.getInstance(this).getSchedule(getIntent().getLongExtra(EXTRA_SCHEDULE_ID, 0));
        try {
          Schedule.assignCalendars(Collections.singletonList(schedule), CalendarTools.loadAllCalendars(this));
        } catch (Exception e3) {
          // The schedule is shown without its calendars.
        }
      } catch (Exception e) {
        // If this second load also throws, schedule stays null and, with no account either,
        // showLoadingFailed ends the activity.
        try {
          // Fallback loader, calendars are not assigned here
          schedule = Database.getInstance(this).getSchedule(getIntent().getLongExtra(EXTRA_SCHEDULE_ID, 0), false);
        } catch (Exception e2) {

        }
      }
    }

    if (account == null && schedule == null) {
      showLoadingFailed();
      return;
    }

    if (account != null) {
      // The notification is cancelled once the report opens, keyed by account or by schedule.
      NotificationHelper.cancel(this, NotificationIds.getAccountId(account));
    } else {
      NotificationHelper.cancel(this, NotificationIds.getScheduleId(schedule));
    }

    // A sync-again intent starts the job and closes without building any report. The sync-again
    // builders set no EXTRA_DATA, so onDestroy has nothing to delete.
    if (getIntent().hasExtra(EXTRA_SYNC_AGAIN) && getIntent().getBooleanExtra(EXTRA_SYNC_AGAIN, false)) {
      syncNow();
      finish();
      return;
    }

    if (getIntent().hasExtra(EXTRA_DATA)) {
      new LoadReportTask(this, loadingPanelView).startTask((Uri) getIntent().getExtras().getParcelable(EXTRA_DATA));
    } else {
      // Without report data the pager has at most the exception page; a missing exception gives an
      // adapter with zero pages.
      pagerAdapter = new ReportPagerAdapter(getSupportFragmentManager(), (Exception) getIntent().getSerializableExtra(EXTRA_EXCEPTION), null, null);
      viewPager.setAdapter(pagerAdapter);
    }

    updateTitle();
  }

  @Override
  protected void onDestroy() {
    // The report entry behind EXTRA_DATA is deleted when the activity is destroyed, including
    // after a failed load, but kept while it is recreated for a configuration change.
    if (getIntent().hasExtra(EXTRA_DATA) && !isChangingConfigurations()) {
      // The URI read here is the same one LoadReportTask was given.
      getContentResolver().delete((Uri) getIntent().getParcelableExtra(EXTRA_DATA), null, null);
    }
    super.onDestroy();
  }

  public Account getAccount() {
    return account;
  }

  public Schedule getSchedule() {
    return schedule;
  }

  /**
   * Keeps only calendars whose collector has errors. Infos and collectors are appended together,
   * so index i in both lists always describes the same page.
   */
  private void showCollectorErrors(ErrorCollector collector) {
    List<CalendarInfo> infos = new ArrayList<>();
    List<ErrorCollector.Collector> collectors = new ArrayList<>();

    for (CalendarInfo info : collector.getCollectorMap().keySet()) {
      ErrorCollector.Collector collector1 = (ErrorCollector.Collector) collector.getCollectorMap().get(info);

      if (hasErrors(collector1)) {
        infos.add(info);
        collectors.add(collector1);
      }
    }

    pagerAdapter = new ReportPagerAdapter(getSupportFragmentManager(), collector.getOverallException(), infos, collectors);
    viewPager.setAdapter(pagerAdapter);
  }

  /**
   * A null collector map logs and returns without setting an adapter, so the pager stays empty.
   */
  private void initCollector(ErrorCollector collector) {
    LOG.debug("Initializing collector...");
    if (collector.getCollectorMap() == null) {
      LOG.error("Collector map is empty. Closing.");
      return;
    }

    for (CalendarInfo info : collector.getCollectorMap().keySet()) {
      LOG.debug("Info: {}", info.getDisplayName());
      ErrorCollector.Collector collector1 = (ErrorCollector.Collector) collector.getCollectorMap().get(info);
    }

    showCollectorErrors(collector);
  }

  /**
   * Acts only on IGNORE_EMPTY_EVENT_BODY: it drops empty-body errors from each collector's import
   * listener, refreshes the pages on the UI thread and returns true. Any other operation returns
   * false with nothing changed.
   */
  public boolean handleOperation(Pair<ResolutionTask.OPERATION, StatusObject<VEvent>> operationStatusObjectPair) {
    if (operationStatusObjectPair.first == ResolutionTask.OPERATION.IGNORE_EMPTY_EVENT_BODY) {
      for (ErrorCollector.Collector collector : pagerAdapter.collectors) {
        removeInstancesOf(collector.getImportListener(), EmptyEventBodyException.class);
      }
      runOnUiThread(pagerAdapter::notifyDataSetChanged);
      return true;
    }
    return false;
  }

  /**
   * Removes through the iterator, so the listener's event collection changes in place without a
   * ConcurrentModificationException. A null listener is simply skipped.
   */
  private void removeInstancesOf(CountingProcessListener listener, Class<? extends Exception> clazz) {
    if (listener == null) {
      return;
    }

    Iterator<StatusObject<VEvent>> it = listener.getEvents().iterator();
    while (it.hasNext()) {
      StatusObject<VEvent> vEventStatusObject = it.next();
      if (ExceptionToString.instanceOf(vEventStatusObject.getException(), EmptyEventBodyException.class)) {
        it.remove();
      }
    }
  }

  /**
   * A collector has errors if it holds its own exception or if either listener reports failures; a
   * null collector has none.
   */
  private boolean hasErrors(ErrorCollector.Collector collector1) {
    if (collector1 == null) {
      return false;
    }
    if (collector1.getException() != null) {
      return true;
    }

    if (hasFailures(collector1.getExportListener())) {
      return true;
    }

    if (hasFailures(collector1.getImportListener())) {
      return true;
    }

    return false;
  }

  /**
   * For example, 0 FAILED and 2 QUITE_FAILED give 2 > 0, so true; with both at 0 the listener
   * counts as clean.
   */
  private boolean hasFailures(CountingProcessListener listener) {
    if (listener == null) {
      return false;
    }

    return listener.getSuccess().countByState(ProcessListener.STATE.FAILED) + listener.getSuccess().countByState(ProcessListener.STATE.QUITE_FAILED) > 0;

  }

  private class ReportPagerAdapter extends FragmentStatePagerAdapter {
    private List<CalendarInfo> calendars;

    private List<ErrorCollector.Collector> collectors;

    private Exception globalError;

    /**
     * Fixed at construction: one page for globalError plus one per calendar, so an exception and 3
     * calendars give 4 pages.
     */
    private int count = 0;

    public ReportPagerAdapter(FragmentManager fm, Exception globalError, List<CalendarInfo> calendars, List<ErrorCollector.Collector> collectors) {
      super(fm);
      if (globalError != null) {
        count++;
      }

      if (calendars != null) {
        count += calendars.size();
      }

      this.globalError = globalError;
      this.calendars = calendars;
      this.collectors = collectors;
    }

    /**
     * With a global error, page 0 is its fragment and every later page shifts down by one. For
     * example, page 2 maps to index 1 of both collectors and calendars.
     */
    @Override
    public Fragment getItem(int i) {
      if (globalError != null && i == 0) {
        return SyncerReportFragment.newFromException(globalError);
      }

      if (globalError != null) {
        i--;
      }

      return SyncerReportFragment.newFromCollector(collectors.get(i), calendars.get(i));
    }

    @Override
    public CharSequence getPageTitle(int position) {
      if (globalError != null && position == 0) {
        return SyncerReportActivity.this.getResources().getString(R.string.list_item_syncerreport_global_errors);
      }

      if (globalError != null) {
        position--;
      }

      return calendars.get(position).getDisplayName();
    }

    @Override
    public int getCount() {
      return count;
    }

    /**
     * -2 equals PagerAdapter.POSITION_NONE.
     */
    @Override
    public int getItemPosition(Object object) {
      // Forces all pages to be recreated when the data changes
      return -2;
    }
  }

  /**
   * Reads the serialized ErrorCollector off the UI thread. onError shows the failure toast, opens
   * the launcher and finishes the activity.
   */
  private class LoadReportTask extends BaseProgressTask<Uri, ErrorCollector> {

    public LoadReportTask(Activity context, LoadingPanelView loadingPanelView) {
      super(context, loadingPanelView);
    }

    @Override
    protected ErrorCollector doInBackground(Uri collectorUri) throws IOException, ClassNotFoundException {
      ParcelFileDescriptor fileDescriptor = null;
      ObjectInputStream objectInputStream = null;
      // The check runs before anything is opened, so a URI from another package fails with an
      // IOException.
      if (!isOwnProviderUri(collectorUri)) {
        throw new IOException("Report uri does not belong to this application: " + collectorUri);
      }
      try {
        objectInputStream = new ObjectInputStream(SyncerReportActivity.this.getContentResolver().openInputStream(collectorUri));

        // The stream is expected to hold one object; anything that is not an ErrorCollector fails
        // the cast.
        return (ErrorCollector) objectInputStream.readObject();
      } finally {
        // Closing happens in finally, so the stream is released after a successful read and after
        // a failure alike.
        IoUtils.closeQuietly(fileDescriptor);
        IoUtils.closeQuietly(objectInputStream);
      }
    }

    @Override
    protected void onError(Exception e) {
      showLoadingFailed();
    }

    @Override
    protected void onSuccess(ErrorCollector collector) {
      // The base class handles its own completion work first, then the loaded report is turned
      // into pages.
      super.onSuccess(collector);
      initCollector(collector);
    }
  }
}
