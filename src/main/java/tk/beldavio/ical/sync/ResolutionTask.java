/*
 * Carries out one chosen fix for a single event's sync problem on a background thread. Depending
 * on the operation it deletes the event locally, deletes or overwrites it on the CalDAV server, or
 * re-parses it as a check. Other operations set an account flag, re-contact the server, request
 * location access, or clear network pinning. The operation and status pair goes through
 * doInBackground unchanged into onSuccess, which shows a dialog and calls notifyOperationDone. The
 * location operation instead completes from the callback that runAfterNetwork hands to
 * networkTaskRunner. The constructor builds the server client and the provider only for a non-null
 * account, so operations that use either of them need an account.
 */
package tk.beldavio.ical.sync;

import android.accounts.Account;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Pair;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import de.ralrenor.sardine.impl.SardineException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.util.UriUtils;

import java.io.IOException;
import java.util.Collections;

import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.exceptions.missingproperty.DtEndMissing;
import tk.beldavio.ical.exceptions.missingproperty.DtStartMissing;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionFactory;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.converter.VEventConverter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tasks.CalendarLoadTask;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.network.LocationPermissionHelper;
import tk.beldavio.ical.tools.provider.AccountProvider;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.timezone.TimeZoneNotFoundException;
import tk.beldavio.ical.tools.timezone.TimeZoneResolver;
import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.icalimportexport.R;

/**
 * Runs one sync-resolution OPERATION for a single event status off the UI thread and hands the
 * same pair back to onSuccess. Subclasses must override notifyOperationDone.
 */
public class ResolutionTask extends BaseProgressTask<Pair<ResolutionTask.OPERATION, StatusObject<VEvent>>, Pair<ResolutionTask.OPERATION, StatusObject<VEvent>>> {
  private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.sync.ResolutionTask");
  /**
   * CalDAV client authenticated with the account's stored username and password; null when the
   * task was built without an account.
   */
  private CalDavSardineImpl sardine;
  /**
   * Provider wrapper scoped to the account, used for both the event delete and the calendar update
   * in deleteLocally; null without an account.
   */
  private BaseProvider calendarRepository;
  private AndroidCalendar calendar;

  private Account account;
  private Schedule schedule;
  /**
   * Receives the activity and permission results relayed through forwardResult and
   * forwardPermissionResult, and holds the callback passed by runAfterNetwork.
   */
  private LocationPermissionHelper networkTaskRunner;

  /**
   * The schedule is non-null for schedule-based syncs. removeWlanRestriction and
   * refreshCertificate take their schedule branch when it is set and their account branch when it
   * is null.
   */
  public ResolutionTask(Fragment context, LoadingPanelView loadingPanelView, Account account, AndroidCalendar calendar, Schedule schedule) {
    super(context, loadingPanelView);
    AccountHelper accountHelper = new AccountHelper(getContext());
    if (account != null) {
      final String username = accountHelper.getUsername(account);
      final String password = accountHelper.getPassword(account);
      this.sardine = ConnectionFactory.createSardine(getContext(), username, password);

      this.account = account;
      this.calendarRepository = new AccountProvider(BaseProvider.forResolver(context.getContext().getContentResolver()), account);
    }
    this.networkTaskRunner = new LocationPermissionHelper(context);


    this.calendar = calendar;
    this.schedule = schedule;
  }

  /**
   * Matches the event by its id and also every row whose ORIGINAL_EVENT holds that id, so rows
   * tied to the master event go in the same delete. calendar must be non-null because its id
   * selects the calendar row to update.
   */
  private void deleteLocally(StatusObject<VEvent> status) {
    QueryBuilder builder = new QueryBuilder(EventColumns.CONTENT_URI);
    builder.whereClause(EventColumns.ID, status.getEventId());
    builder.or(EventColumns.ORIGINAL_EVENT, status.getEventId());
    // count covers the master row plus any linked rows; 0 means nothing matched, which is only
    // logged and does not fail the task.
    final int count = builder.deleteWith(calendarRepository);

    if (count > 0) {
      LOG.info("Removing event from local calendar: {}, delete count: {}", status.getEventId(), count);
    } else {
      LOG.error("Removing event from local calendar: {}, failed.", status.getEventId(), count);
    }
    // The change is announced before the calendar row is touched, so listeners are notified even
    // if the ctag and sync token update below affects no row.
    CalendarManager.notifyCalendarChanged(getContext());

    QueryBuilder calendarBuilder = new QueryBuilder(AndroidCalendar.CONTENT_URI, calendar.getId());
    calendarBuilder.putString(AndroidCalendar.COLUMN_CTAG, "");
    calendarBuilder.putString(AndroidCalendar.COLUMN_SYNC_TOKEN, "");
    // A failed update, with a count of 0, is logged at info level and does not throw, so the
    // operation still reports success.
    int updateCalendarCount = calendarBuilder.build2().update(calendarRepository);

    if (updateCalendarCount > 0) {
      LOG.info("Updating ctag and sync token of: {} succeeded", calendar.getName());
    } else {
      LOG.info("Updating ctag and sync token of: {} failed", calendar.getName());
    }
  }

  /**
   * Sends exactly the same request as removeRemotely, including the "*" argument; the two
   * operations differ only in the label the user picked.
   */
  private void deleteRemotelyForce(StatusObject<VEvent> status) throws IOException {
    removeRemotely(status);
  }

  /**
   * The body is the event's whole calendar serialized with toString, sent to the event's href; the
   * create call reuses the same href and body.
   */
  private void forceUpdateOnServer(StatusObject<VEvent> status) throws IOException {
    LOG.info("Forcing event update on server: {}", status.getContent().getHref());
    // Only a 412 leads to a second call. Any other SardineException is passed on to the caller.
    try {
      sardine.updateEvent2(UriUtils.parseUri(status.getContent().getHref()), status.getContent().getCalendar().toString(), "*");
    } catch (SardineException e) {
      // Precondition failed: create the event instead
      if (e.getStatusCode() == 412) {
        sardine.createEvent2(UriUtils.parseUri(status.getContent().getHref()), status.getContent().getCalendar().toString());
      } else {
        throw e;
      }
    }
  }

  /**
   * For schedules, it works on a fresh copy read from the database by id, so the schedule field
   * held by this task is left as it was. For accounts, pinning is reset by storing null through
   * AccountHelper.
   */
  private void removeWlanRestriction() throws EncryptionMasterPasswordException {
    if (schedule != null) {
      Schedule newSchedule = Database.getInstance(getContext()).getSchedule(schedule.getId());
      if (newSchedule != null && newSchedule.getNetworkPinning() != null) {
        newSchedule.getNetworkPinning().clear();
      }
      Database.getInstance(getContext()).save(newSchedule);
    } else {
      (new AccountHelper(getContext())).setNetworkPinning(account, null);
    }
  }

  /**
   * The href is parsed into a URI for each call; a server error reaches doInBackground as an
   * IOException and ends the task there.
   */
  private void removeRemotely(StatusObject<VEvent> status) throws IOException {
    LOG.info("Removing event from server: {}", status.getContent().getHref());
    sardine.deleteEvent2(UriUtils.parseUri(status.getContent().getHref()), "*");
  }

  /**
   * Every branch works on the second element of the pair and returns the same pair object.
   * onSuccess therefore branches on the operation that actually ran.
   */
  @Override
  protected Pair<OPERATION, StatusObject<VEvent>> doInBackground(Pair<OPERATION, StatusObject<VEvent>> operationStatusObjectPair) throws IOException, ParserException, EncryptionMasterPasswordException, DtEndMissing, DtStartMissing, TimeZoneNotFoundException {
    // BUY_PRO has no case and returns the pair untouched, so onSuccess still reports success
    // for it.
    switch (operationStatusObjectPair.first) {
      // Both local-delete variants run the identical deletion; they differ only in their button
      // label.
      case DELETE_LOCALLY:
      case DELETE_LOCALLY_UPDATE_PENDING:
        deleteLocally(operationStatusObjectPair.second);
        break;
      case DELETE_REMOTELY:
        removeRemotely(operationStatusObjectPair.second);
        break;
      case DELETE_REMOTELY_FORCE:
        deleteRemotelyForce(operationStatusObjectPair.second);
        break;
      case UPDATE_REMOTELY_FORCED:
        forceUpdateOnServer(operationStatusObjectPair.second);
        break;
      // CHECK only parses and converts the event, so an exception from either step ends the task;
      // on success onSuccess shows the check dialog and skips notifyOperationDone.
      case CHECK:
        importRemoteEvents(operationStatusObjectPair.second);
        break;
      case IGNORE_EMPTY_EVENT_BODY:
        AccountHelper accountHelper = new AccountHelper(getContext());
        accountHelper.setIgnoreEmptyEventBody(account, true);
        // notifyOperationDone runs from onSuccess for this operation.
        break;
      // refreshCertificate receives the fields directly, so a null schedule means the account path
      // is used.
      case CERTIFICATE_REFRESH:
        refreshCertificate(schedule, account);
        break;
      case GRANT_COARSE_LOCATION_ACCESS_AND_ACTIVATE_POSITION:
        // Completion for this operation is signalled from the request callback in runAfterNetwork,
        // not from onSuccess.
        runAfterNetwork(operationStatusObjectPair);
        break;
      case REMOVE_WLAN_RESTRICTION:
        removeWlanRestriction();
        break;
    }
    return operationStatusObjectPair;
  }

  /**
   * Final, so subclasses react through notifyOperationDone instead. CHECK gets its own dialog with
   * no notification, and the location operation is skipped here. Every remaining operation gets
   * the success dialog followed by notifyOperationDone.
   */
  @Override
  protected final void onSuccess(Pair<OPERATION, StatusObject<VEvent>> doInBackground) {
    super.onSuccess(doInBackground);

    if (doInBackground.first == OPERATION.CHECK) {
      DialogFactory.showInfoDialog(R.string.dialog_check_event_title_message, getContext());
    } else if (doInBackground.first != OPERATION.GRANT_COARSE_LOCATION_ACCESS_AND_ACTIVATE_POSITION) {
      DialogFactory.showInfoDialog(R.string.dialog_sync_resolution_success, getContext());
      notifyOperationDone(doInBackground);
    }
  }

  /**
   * The success dialog and notification appear only if networkTaskRunner invokes this callback,
   * which depends on the results fed in through forwardResult and forwardPermissionResult.
   */
  void runAfterNetwork(Pair<OPERATION, StatusObject<VEvent>> operationStatusObjectPair) {
    networkTaskRunner.request(() -> {
      DialogFactory.showInfoDialog(R.string.dialog_sync_resolution_success, getContext());
      notifyOperationDone(operationStatusObjectPair);
    });
  }

  /**
   * Uses the raw iCalendar text kept in the status when it exists. Otherwise it downloads the href
   * with the account's credentials, which needs a non-null account. Each VEVENT then goes through
   * a converter set up with import configuration 0 and a blank AndroidCalendar. A parse or
   * conversion failure propagates out of doInBackground as that exception.
   */
  private void importRemoteEvents(StatusObject<VEvent> event) throws IOException, ParserException, DtEndMissing, DtStartMissing, TimeZoneNotFoundException {
    AccountHelper accountHelper = new AccountHelper(getContext());

    Calendar calendar;
    if (event.getContent().getRawValue() != null) {
      TimeZoneAwareCalendarBuilder calendarBuilder = new TimeZoneAwareCalendarBuilder();
      calendar = calendarBuilder.parseCalendar(event.getContent().getRawValue());
    } else {
      CredentialInputAdapter adapter = new CredentialInputAdapter(
          new Resource(Uri.parse(event.getContent().getHref())),
          accountHelper.getUsername(account),
          accountHelper.getPassword(account),
          CredentialInputAdapter.TYPE.WEB);

      calendar = CalendarLoadTask.loadCalendar(getContext(), adapter);
    }

    VEventConverter converter = new VEventConverter(new ImportConfiguration(0), new AndroidCalendar(), new TimeZoneResolver(TimeZoneRegistryFactory.getInstance().createRegistry(), getContext()), null);

    // The component list is untyped, so each element is checked with instanceof before the cast.
    ComponentList list = calendar.getComponents("VEVENT");
    for (Object obj : list) {
      if (obj instanceof VEvent) {
        converter.convert((VEvent) obj);
      }
    }
  }


  /**
   * For a schedule, calendars are assigned first so that getCalendar returns the loaded calendar
   * for the connection handle, and exists2 then contacts the source. For an account, a client
   * without credentials fetches the account's base URI. Only SardineException is caught there, so
   * any other IOException still fails the task.
   */
  private void refreshCertificate(Schedule schedule, Account account) throws IOException {
    if (schedule != null) {
      Schedule.assignCalendars(Collections.singletonList(schedule), CalendarTools.loadAllCalendars(getContext()));
      schedule.getAdapter().getConnectionHandle(getContext(), schedule.getCalendar()).exists2(getContext());
    } else {
      try {
        final AccountHelper accountHelper = new AccountHelper(getContext());
        CalDavSardineImpl sardine = ConnectionFactory.createSardine(getContext(), null, null);
        String baseUri = accountHelper.getBaseUri(account);
        sardine.get(baseUri);
      } catch (SardineException e) {
        // Failures are ignored here.
      }
    }
  }

  /**
   * The host must relay its onActivityResult here; this method and forwardPermissionResult are the
   * only paths by which results reach networkTaskRunner.
   */
  public void forwardResult(int requestCode, int resultCode) {
    networkTaskRunner.onActivityResult(requestCode, resultCode);
  }

  public void forwardPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    networkTaskRunner.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  // Expected to be overridden; the base implementation must not be reached.
  protected void notifyOperationDone(Pair<OPERATION, StatusObject<VEvent>> operationStatusObjectPair) {
    throw null;
  }

  /**
   * Each constant carries the string resource for its button label, read through getButtonRes; the
   * switch in doInBackground decides what each one does.
   */
  public enum OPERATION {
    DELETE_LOCALLY(R.string.view_sync_resolution_delete_local),
    DELETE_LOCALLY_UPDATE_PENDING(R.string.view_sync_resolution_delete_local_addition),
    DELETE_REMOTELY(R.string.view_sync_resolution_delete_event_from_server),
    CHECK(R.string.view_sync_resolution_check),
    DELETE_REMOTELY_FORCE(R.string.view_sync_resolution_force_delete),
    UPDATE_REMOTELY_FORCED(R.string.view_sync_resolution_force_update),
    IGNORE_EMPTY_EVENT_BODY(R.string.view_sync_resolution_ignore_empty_event_body),
    CERTIFICATE_REFRESH(R.string.view_sync_resolution_certificate_refresh),
    GRANT_COARSE_LOCATION_ACCESS_AND_ACTIVATE_POSITION(R.string.view_sync_resolution_grant_coarse_location_access),
    REMOVE_WLAN_RESTRICTION(R.string.view_sync_resolution_remove_wlan_restriction),
    BUY_PRO(R.string.dialog_donate_premium);

    private int buttonRes;

    OPERATION(int buttonRes) {
      this.buttonRes = buttonRes;
    }

    public int getButtonRes() {
      return buttonRes;
    }
  }
}
