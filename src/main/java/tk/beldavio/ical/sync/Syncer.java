/*
 * Runs one sync pass for an account against a CalDAV server. onPerformSync checks the account's
 * interval and network, then loads the stored calendar list and fetches the server calendars. It
 * pairs the two lists and hands each pair to syncCalendar, which imports remote changes when the
 * CTags differ and exports local changes when the calendar is writable. Per-calendar errors and
 * any run-wide exception go into a shared ErrorCollector, which evaluateErrors turns into a retry,
 * backoff or failure decision. updateSyncResult then tells the sync framework when to run next.
 * The fields are assigned near the start of onPerformSync and read by the helpers afterwards, so
 * the helpers depend on that order.
 */
package tk.beldavio.ical.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;

import de.ralrenor.sardine.model.caldav.CalDavCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.FileContentProvider;
import tk.beldavio.ical.TestActivity;
import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.exceptions.CalendarDeletedOnServerSideException;
import tk.beldavio.ical.exceptions.CoarseLocationException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.SerializableException;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalDavCalendarWrapper;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.model.models.prettyprint.SummaryBuilder;
import tk.beldavio.ical.notify.NotificationHelper;
import tk.beldavio.ical.notify.NotificationIds;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.ScheduleNotifier;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.caldav.CaldavHelper;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.interprocessexclusion.LockAcquirer;
import tk.beldavio.ical.tools.interprocessexclusion.LockHolder;
import tk.beldavio.ical.tools.network.NetworkUtils;
import tk.beldavio.ical.tools.provider.AccountProvider;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.icalimportexport.R;

public class Syncer extends AbstractThreadedSyncAdapter {
	private static final Logger log = LoggerFactory.getLogger(Syncer.class.getName());

	/**
	 * Assigned in onPerformSync and may be null if the run fails before that point;
	 * updateSyncResultDelayed falls back to a fixed delay in that case.
	 */
	private AccountHelper accountHelper;

	/**
	 * Wrapped with the account in onPerformSync; updateCTag and deleteStaleEvents go through this
	 * provider.
	 */
	private BaseProvider provider;

	private Preferences scheduleModel;

	/**
	 * Holds the import and export syncs; syncCalendar resets, fills and reads their per-calendar
	 * listeners.
	 */
	private CalDavAccountSync calendarHelper;

	private String username;

	private String password;

	/**
	 * When true, hasRemoteChanges reports every calendar as changed, so the import always runs.
	 */
	private boolean forgetCTag;

	/**
	 * Replaced on every run so errors from an earlier run are not reported again; reportError
	 * serializes it.
	 */
	private ErrorCollector errorCollector;

	private Account account;

	/**
	 * The framework's result object for the current run; updateSyncResultDelayed writes its stats
	 * and delay.
	 */
	private SyncResult syncResult;

	private Database jobStore;

	private Broadcaster syncNotifier;

	/**
	 * The account's sync interval; it decides whether an automatic run may start and computes the
	 * next sync time.
	 */
	private Interval interval;

	/**
	 * A run started by the user ignores the interval window; automatic runs outside it are
	 * skipped.
	 */
	private boolean fromUser;

	public Syncer(Context c, boolean b) {
		super(c, b);
	}

	/**
	 * With retry set, the retrying check is used before the sync starts; the plain check is used
	 * after a failure to tell a network problem from a server problem. A CoarseLocationException
	 * from the retrying call reaches the outer catch in onPerformSync and becomes the overall
	 * exception.
	 */
	private boolean isNetworkOk(boolean retry) throws CoarseLocationException {
		if (retry) {
			return NetworkUtils.checkWithRetries(getContext(), accountHelper.getNetworkType(account), accountHelper.getNetworkPinning(account), 3, 500L) == NetworkUtils.STATUS.OK;
		}

		return NetworkUtils.checkNetworkType(getContext(), accountHelper.getNetworkType(account), accountHelper.getNetworkPinning(account)) == NetworkUtils.STATUS.OK;
	}

	/**
	 * Runs hosted by TestActivity skip error notifications and the persisting of per-calendar
	 * events.
	 */
	private boolean isRunningInTest() {
		return getContext() instanceof TestActivity;
	}

	@Override
	public void onPerformSync(Account account, Bundle bundle, String s, ContentProviderClient contentProviderClient, SyncResult syncResult) {
		// Created before the try so the finally can always close it.
		this.syncNotifier = Broadcaster.forAccount(getContext(), account);

		try {
			this.scheduleModel = Preferences.getInstance(getContext());
			log.info("---Sync start for account: {}, authority: {}, extras: {}---", account.name, s, bundle);

			// One Job for each calendar that produced one; merged for the finished broadcast, or
			// checked to decide whether failures are recorded per calendar.
			List<Job> success = new LinkedList<>();
			// Stays null if the run fails before the list is loaded, in which case
			// recordFailedCalendars does nothing.
			List<CalendarInfo> calendarInfos = null;
			long startedAt = System.currentTimeMillis();

			try {
				errorCollector = new ErrorCollector();
				this.syncResult = syncResult;
				jobStore = Database.getInstance(getContext());
				this.account = account;

				accountHelper = new AccountHelper(getContext());
				fromUser = bundle.getBoolean("fromUser");
				interval = accountHelper.getInterval(account);

				// The negated interval is passed as the offset, so computeNextSync starts from a
				// point one interval before now. Both flags are false, so only the delay and
				// counts are written, and no started or finished broadcast is sent.
				if (!fromUser && interval.hasAnyDay() && !interval.isActiveNow()) {
					updateSyncResultDelayed(accountHelper, account, false, false, -interval.getInterval());
					JobService.retriggerJob("Syncer", getContext(), JobService.whoFromAccount(getContext(), account));
					log.info("Sync not running because not starting from user and interval is not applying…");
					return;
				}

				syncNotifier.sendStarted();

				forgetCTag = accountHelper.isForgetCTag(account);
				username = accountHelper.getUsername(account);
				password = accountHelper.getPassword(account);

				// A wrong network ends the run with wrongNetwork set, so the framework only
				// receives the delay, and a connectivity job is queued to run the sync again.
				if (!isNetworkOk(true)) {
					updateSyncResult(accountHelper, account, false, true);
					JobService.addForConnectivity("Syncer", getContext(), JobService.whoFromAccount(getContext(), account));
					log.info("Sync not running because of wrong network…");
					syncNotifier.sendFailedWrongNetwork();
					return;
				}

				calendarInfos = accountHelper.getCalendarInfos(account);

				// The license check and the later work run with this class's loader as the thread
				// context class loader.
				Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
				LicenseController.getInstance(getContext()).verifyLicense(getContext());

				// When the framework passes no client, the provider is built from the content
				// resolver instead.
				if (contentProviderClient == null) {
					this.provider = BaseProvider.forResolver(getContext().getContentResolver());
				}
				else {
					this.provider = BaseProvider.forClient(contentProviderClient);
				}

				this.provider = new AccountProvider(this.provider, account);

				calendarHelper = new CalDavAccountSync(getContext(), account, accountHelper);
				calendarHelper.initSyncs(syncNotifier, getContext(), this.provider);

				// Fetched once; matchCalendars may rewrite the stored calendar list if none of its
				// entries match these.
				List<CalDavCalendarWrapper> calendars = calendarHelper.fetchCalendars(calendarInfos);

				// syncCalendar catches its own exceptions, so one failing calendar does not stop
				// the rest. It returns null only when building the job report fails.
				for (Pair<CalendarInfo, CalDavCalendarWrapper> pair : matchCalendars(calendarInfos, calendars)) {
					log.info("Syncing calendar: {}, {}", pair.first.getDisplayName(), pair.first.getAccessMode());

					Job job = syncCalendar(pair.first, pair.second);

					if (job != null) {
						success.add(job);
					}
				}
			} catch (Exception e) {
				// Any exception in this block, including a failed license check or network check,
				// becomes the overall exception that evaluateErrors examines.
				this.errorCollector.setOverallException(e);
			}

			// errors.first means a connection problem that will be retried later; errors.second
			// means the run ended with errors worth reporting.
			Pair<Boolean, Boolean> errors = evaluateErrors(accountHelper, account);
			boolean networkOk = true;

			// The network is rechecked only on a retry, to choose between waiting for connectivity
			// and backing off.
			if (errors.first) {
				try {
					networkOk = isNetworkOk(false);
				} catch (CoarseLocationException e) {
					//ignore
				}
			}

			try {
				// With errors and a working network, only an IO exception is recorded in the
				// SyncResult; otherwise the next-sync delay is written.
				updateSyncResult(accountHelper, account, errors.first, !networkOk);
			} catch (Exception e) {
				log.error("Summarising of sync failed.", e);
			}

			// Reporting is skipped on a retry, so a transient connection problem is shown only
			// after the retries run out or the interval has ended.
			if (!errors.first) {
				reportError(account);
			}

			if (errors.first) {
				if (!networkOk) {
					JobService.addForConnectivity("Syncer", getContext(), JobService.whoFromAccount(getContext(), account));
					syncNotifier.sendFailedWrongNetwork();
					log.info("Sending network");
				}
				else {
					// The backoff count is the IO retry counter, which evaluateErrors has just
					// increased.
					JobService.addForBackoff("Syncer", getContext(), JobService.whoFromAccount(getContext(), account).setBackOffCount(accountHelper.getIORetries(account)));
					syncNotifier.sendFailedBackoff();
					log.info("Sending backoff");
				}
			}
			else if (errors.second) {
				// Failures are recorded per calendar only when no calendar produced a job, using
				// the overall exception.
				recordFailedCalendars(calendarInfos, success, errorCollector.getOverallException(), startedAt);
				JobService.retriggerJob("Syncer", getContext(), JobService.whoFromAccount(getContext(), account).setNextSync(interval.computeNextSync(System.currentTimeMillis())));
				syncNotifier.sendFailed();
			}
			else {
				// On a clean run the next sync is scheduled from the interval, and the merged job
				// goes out with the finished broadcast.
				JobService.retriggerJob("Syncer", getContext(), JobService.whoFromAccount(getContext(), account).setNextSync(interval.computeNextSync(System.currentTimeMillis())));
				syncNotifier.sendFinished(mergeJobs(success));
			}
		} finally {
			// Runs on every path, including the early returns, so the log file and the notifier
			// are closed once per run.
			log.info("---Sync ended: {}---", account.name);
			AndroidLogger.closeLogFile();
			IoUtils.closeQuietly(syncNotifier);
		}
	}

	@Override
	public void onSyncCanceled() {
		log.info("On sync canceled called…");
	}

	@Override
	public void onSyncCanceled(Thread thread) {
		log.info("On sync cancelled called with thread: {}…", thread);
	}

	/**
	 * Writes a report Job for each stored calendar, built from the overall exception and empty
	 * Success counts. Events are persisted only for schedules with option eight set. A failure on
	 * one calendar is ignored so the others are still recorded.
	 */
	private void recordFailedCalendars(List<CalendarInfo> calendarInfos, List<Job> success, Exception baseException, long startedAt) {
		if (calendarInfos != null) {
			if (success == null || success.isEmpty()) {
				for (CalendarInfo info : calendarInfos) {
					try {
						Schedule schedule = CaldavHelper.getOrCreateSchedule(scheduleModel, jobStore, username, info);
						Job job = buildJobReport(schedule, baseException, startedAt, new Success(), new Success());

						if (schedule.isOptionEight()) {
							new CountingProcessListener().persistQuietly(getContext(), job);
						}
					} catch (Exception e) {
						//ignore
					}
				}
			}
		}
	}

	/**
	 * Takes the start time from the first job and the finish time from the last, and sums the
	 * counts. For example, jobs with 3 succeeded and 1 failed plus 2 succeeded and 0 failed give 5
	 * succeeded and 1 failed. An empty or null list yields null, which sendFinished receives.
	 */
	private Job mergeJobs(List<Job> success) {
		if (success == null || success.isEmpty()) {
			return null;
		}

		Job mergeJob = new Job();
		mergeJob.setStartedAt(success.get(0).getStartedAt());
		mergeJob.setFinishedAt(success.get(success.size() - 1).getFinishedAt());

		for (Job job : success) {
			mergeJob.setSuccess(mergeJob.getSuccess() + job.getSuccess());
			mergeJob.setFailed(mergeJob.getFailed() + job.getFailed());
		}
		return mergeJob;
	}

	/**
	 * Stored calendars with no server match remain in the result with a null wrapper, and
	 * syncCalendar turns that into CalendarDeletedOnServerSideException. Only when nothing matches
	 * is the stored list replaced with one built from the server calendars.
	 */
	private List<Pair<CalendarInfo, CalDavCalendarWrapper>> matchCalendars(List<CalendarInfo> calendarInfos, List<CalDavCalendarWrapper> calendars) {
		LinkedList<Pair<CalendarInfo, CalDavCalendarWrapper>> list = new LinkedList<>();

		if (!pairCalendars(calendarInfos, calendars, list)) {
			log.warn("No matching calendar found, will synchronize with online calendars…");
			List<CalendarInfo> infos = CalendarInfo.fromWrappers(calendars);
			accountHelper.updateAccount(account, accountHelper.getBaseUri(account), username, password, infos);

			// Reloaded because updateAccount has just rewritten the stored list; the second
			// pairing's result is not checked.
			calendarInfos = accountHelper.getCalendarInfos(account);
			pairCalendars(calendarInfos, calendars, list);

		}
		else {
			// When at least one pair matched, calendar attributes are refreshed on demand and
			// saved only if something changed.
			if (accountHelper.updateAttributesOnDemand(list)) {
				accountHelper.updateCalendarInfos(account, calendarInfos);
			}
		}

		return list;
	}

	private boolean pairCalendars(List<CalendarInfo> calendarInfos, List<CalDavCalendarWrapper> calendars, List<Pair<CalendarInfo, CalDavCalendarWrapper>> list) {
		// Cleared because matchCalendars may call this twice with the same list.
		list.clear();
		boolean foundAtLeastOne = false;

		for (CalendarInfo info : calendarInfos) {
			CalDavCalendarWrapper wrapper = CalDavAccountSync.findCalendarWrapper(calendars, info);
			list.add(new Pair<>(info, wrapper));

			if (wrapper != null) {
				foundAtLeastOne = true;
			}
		}

		return foundAtLeastOne;
	}

	/**
	 * Checks the run-wide exception first, then the connection errors collected while events were
	 * processed.
	 */
	private boolean hasConnectionError() {
		if (ExceptionToString.isConnectionException(errorCollector.getOverallException(), true)) {
			return true;
		}

		if (errorCollector.hasErrors()) {
			if (errorCollector.hasConnectionError()) {
				log.error("Found connection exception in event processing…");
				return true;
			}

		}

		return false;
	}

	/**
	 * On a connection error with fewer than 4 stored retries while the interval is active, the
	 * counter is increased and (true, true) is returned without a reset, so counting continues on
	 * the next run. For example, counts 0 to 3 retry, and a count of 4 reports the error. Every
	 * other path resets the counter and returns false with the error flag.
	 */
	private Pair<Boolean, Boolean> evaluateErrors(AccountHelper accountHelper, Account account) {
		boolean hasErrors = false;
		boolean connectionError = hasConnectionError();

		if (connectionError) {
			if (accountHelper.getIORetries(account) >= 4) {
				log.error("Too many IO retries, will show error.");
			}
			else {
				if (interval.isActiveNow()) {
					log.warn("IOException occured, will try to sync later.");
					accountHelper.increaseIORetries(account);
					return new Pair<>(true, true);
				}
				else {
					log.error("Won't io retry because not in interval.");
				}
			}

			hasErrors = true;
		}

		if (errorCollector.getOverallException() != null) {
			log.error("An error occured during synchronisation.", errorCollector.getOverallException());
			hasErrors = true;
		}

		accountHelper.resetIORetries(account);
		return new Pair<>(false, hasErrors);
	}

	private Job syncCalendar(CalendarInfo calendarInfo, CalDavCalendarWrapper calendarWrapper) {
		// Reset so the listeners hold only this calendar's results.
		calendarHelper.resetSyncs();
		Job job = null;
		long startedAt = System.currentTimeMillis();
		LockHolder acquire = null;
		Schedule schedule = null;

		try {
			syncNotifier.startChapter(calendarInfo.getFullUri());

			schedule = CaldavHelper.getOrCreateSchedule(scheduleModel, jobStore, username, calendarInfo);

			// Set before the deleted-on-server check, so even a failed calendar uses its own
			// schedule's setting.
			calendarHelper.getExportSync().setWriteLocally(schedule.isOptionEight());
			calendarHelper.getImportSync().setWriteLocally(schedule.isOptionEight());

			// A stored calendar with no server match fails here; the catch records it and builds a
			// job holding the exception.
			if (calendarWrapper == null) {
				throw new CalendarDeletedOnServerSideException();
			}

			AndroidCalendar androidCalendar = CaldavHelper.getOrCreateCalendar(getContext(), account, calendarInfo);
			// The lock is held until the finally releases it, including when syncing throws.
			acquire = LockAcquirer.acquire("CALDAV", getContext(), androidCalendar, syncNotifier);

			syncNotifier.sendProgressResource(R.string.syncer_progress_loading_ctags);
			boolean hasChanges = hasRemoteChanges(androidCalendar, calendarWrapper.getCalendar());
			boolean hadErrors = false;

			if (hasChanges) {
				calendarHelper.getImportSync().syncCalendar(calendarWrapper.getCalendar(), androidCalendar, 25);
				errorCollector.setImportListener(calendarInfo, calendarHelper.getImportSync().getCurrentListener());

				// An import failure keeps the old CTag, so the next run imports again, and it also
				// skips the export.
				hadErrors = hasFailures(calendarHelper.getImportSync().getCurrentListener().getSuccess());

				if (!hadErrors) {
					updateCTag(calendarWrapper.getCalendar(), androidCalendar);
				}
			}
			else {
				log.info("No remote changes found.");
			}

			if (!hadErrors) {
				if (calendarInfo.getAccessMode().getCanWrite()) {
					// The export runs even without remote changes. Stale events are deleted only
					// after a complete import and a failure-free export.
					calendarHelper.getExportSync().initialize(hasChanges, androidCalendar, calendarWrapper.getCalendar());
					errorCollector.setExportListener(calendarInfo, calendarHelper.getExportSync().getCurrentListener());

					if (!hasFailures(calendarHelper.getExportSync().getCurrentListener().getSuccess()) && hasChanges) {
						deleteStaleEvents(schedule, androidCalendar);
					}

					logServerResult("export", calendarHelper.getExportSync().getCurrentListener());
				}
				else {
					// On a read-only calendar, stale events are deleted after any import that
					// found changes.
					if (hasChanges) {
						deleteStaleEvents(schedule, androidCalendar);
					}
				}
			}
			else {
				log.error("Import had some errors, won't export events to server.");
			}

			logServerResult("import", calendarHelper.getImportSync().getCurrentListener());
			job = createJob(schedule, null, startedAt);
		} catch (Exception e) {
			errorCollector.setCollectorException(calendarInfo, e);
			log.error("Syncing failed. ", e);
			// The job keeps whatever counts the listeners gathered before the exception.
			job = createJob(schedule, e, startedAt);
		} finally {
			if (acquire != null) {
				acquire.release();
			}

			// Export and import events are tagged with their direction and merged; they are
			// persisted only if there are any.
			if (schedule != null && schedule.isOptionEight() && !isRunningInTest()) {
				CountingProcessListener countingProcessListener = new CountingProcessListener();
				calendarHelper.getExportSync().getCurrentListener().applyDirection(StatusObject.DIRECTION.TO_SERVER);
				countingProcessListener.merge(calendarHelper.getExportSync().getCurrentListener());
				calendarHelper.getImportSync().getCurrentListener().applyDirection(StatusObject.DIRECTION.FROM_SERVER);
				countingProcessListener.merge(calendarHelper.getImportSync().getCurrentListener());

				if (countingProcessListener.getEvents() != null && !countingProcessListener.getEvents().isEmpty()) {
					countingProcessListener.persistQuietly(getContext(), job);
				}
			}
		}

		// Reset after persisting so the next calendar starts with empty listeners.
		calendarHelper.getExportSync().resetCurrentListener();
		calendarHelper.getImportSync().resetCurrentListener();

		// Reports the calendar as failed if no job was built, any event failed or an exception was recorded.
		if (job == null || job.getFailed() > 0 || job.getExceptionString() != null) {
			syncNotifier.sendChapterFailed();
		}
		else {
			syncNotifier.sendChapterFinished();
		}

		return job;
	}

	private void logServerResult(String callee, CountingProcessListener currentListener) {
		Success success = currentListener.getSuccess();

		if (success.hasProcessedEvents()) {
			log.info("Server {} finished: {}", callee, success.describe());
		}
	}

	private Job createJob(Schedule schedule, Exception baseException, long startedAt) {
		return buildJobReport(schedule, baseException, startedAt,
				calendarHelper.getImportSync().getCurrentListener().getSuccess(),
				calendarHelper.getExportSync().getCurrentListener().getSuccess());
	}

	/**
	 * The counts add both directions. For example, an export with 2 successes and 1 failure plus
	 * an import with 5 successes gives 7 succeeded and 1 failed. A null is returned when anything
	 * throws, saving included, and syncCalendar then reports the chapter as failed.
	 */
	private Job buildJobReport(Schedule schedule, Exception baseException, long startedAt, Success importSuccess, Success exportSuccess) {
		try {
			Job job = new Job();
			job.setScheduleId(schedule.getId());

			if (baseException != null) {
				job.setError(getContext(), baseException);
			}

			job.setSuccess(exportSuccess.countSuccessfulEvents() + importSuccess.countSuccessfulEvents());
			job.setFailed(exportSuccess.countFailedEvents() + importSuccess.countFailedEvents());
			job.setStartedAt(startedAt);
			job.setFinishedAt(System.currentTimeMillis());

			// overallCount is set to -1 on the passed Success objects before summarizing, which
			// changes the caller's objects too.
			exportSuccess.overallCount = -1;
			final String none = getContext().getString(R.string.syncer_none);
			String exportReport = SummaryBuilder.buildSummary(exportSuccess, getContext());

			// An empty summary is replaced with the localized none text so the report always has
			// both parts.
			if (TextUtils.isEmpty(exportReport)) {
				exportReport = none;
			}

			importSuccess.overallCount = -1;
			String importReport = SummaryBuilder.buildSummary(importSuccess, getContext());

			if (TextUtils.isEmpty(importReport)) {
				importReport = none;
			}

			job.setReport(getContext().getString(R.string.syncer_report, exportReport, importReport));
			jobStore.saveJob(job);
			return job;
		} catch (Exception e) {
			log.error("Saving job failed.", e);
			return null;
		}
	}

	private void updateSyncResult(AccountHelper accountHelper, Account account, boolean hasErrors, boolean wrongNetwork) {
		updateSyncResultDelayed(accountHelper, account, hasErrors, wrongNetwork, 0);
	}

	/**
	 * With errors on a working network, only numIoExceptions is set. Otherwise delayUntil is the
	 * next sync time in seconds; for example, 7,200,000 ms becomes 7,200. Without an
	 * AccountHelper, the next sync is two hours from now.
	 */
	private void updateSyncResultDelayed(AccountHelper accountHelper, Account account, boolean hasErrors, boolean wrongNetwork, long add) {
		long nextSync;
		if (accountHelper == null) {
			nextSync = System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS * 2;
		}
		else {
			nextSync = accountHelper.getInterval(account).computeNextSync(System.currentTimeMillis() + add);
		}

		if (hasErrors && !wrongNetwork) {
			syncResult.stats.numIoExceptions = 1;
		}
		else {
			syncResult.delayUntil = nextSync / 1000;
			syncResult.moreRecordsToGet = false;

			// The insert and update counts are set to nonzero values on every non-error path.
			syncResult.stats.numInserts = 10;
			syncResult.stats.numUpdates = 10;
		}
	}

	private boolean hasFailures(Success success) {
		// Both FAILED and QUITE_FAILED count as failures.
		return success.countByState(ProcessListener.STATE.FAILED) > 0
				|| success.countByState(ProcessListener.STATE.QUITE_FAILED) > 0;
	}

	private void updateCTag(CalDavCalendar calendar, AndroidCalendar androidCalendar) {
		// An empty remote CTag leaves the stored values alone; hasRemoteChanges already treats an
		// empty remote CTag as a change.
		if (TextUtils.isEmpty(calendar.getcTag())) {
			return;
		}

		ContentValues cv = new ContentValues();
		cv.put(AndroidCalendar.CTAG, calendar.getcTag());
		// The sync token is stored together with the CTag so both describe the same server state.
		cv.put(AndroidCalendar.SYNC_TOKEN, calendar.getSyncToken());

		provider.update(AndroidCalendar.CONTENT_URI,
				cv,
				AndroidCalendar.ID + " = ?",
				new String[]{androidCalendar.getIdAsString()});

		log.info("CTag changed to: [{}], sync token changed to: [{}]", new Object[]{calendar.getcTag(), calendar.getSyncToken()});

	}

	// Removes local events of the calendar that are marked for deletion and reports them as deleted imports.
	private void deleteStaleEvents(Schedule schedule, AndroidCalendar androidCalendar) {
		// Selects events in this calendar whose SYNC_DATA3 column holds "delete".
		QueryBuilder queryDel = new QueryBuilder(EventColumns.CONTENT_URI);
		queryDel.whereClause(EventColumns.SYNC_DATA3, "delete");
		queryDel.and(EventColumns.CALENDAR_ID, androidCalendar.getId());

		QueryBuilder.Query built = queryDel.build2();

		List<ContentValues> content;

		// Rows are read before deleting only when option eight is set, so each deleted event can
		// be reported with its values; otherwise only a count is reported.
		if (schedule.isOptionEight()) {
			content = CursorTool.queryAllRows(provider, built);
		}
		else {
			content = new ArrayList<>();
		}

		int delete = built.delete(provider);

		if (delete > 0) {
			log.debug("{} events deleted locally because not existant on server.", delete);
		}

		// Each deleted event is reported to both the current and the overall import listener.
		for (ContentValues cv : content) {
			long id = cv.getAsLong(EventColumns.ID);
			calendarHelper.getImportSync().getCurrentListener().onEvent(
					ProcessListener.OPERATION.DELETE,
					ProcessListener.STATE.SUCCESS,
					id,
					null,
					cv,
					1,
					null);

			calendarHelper.getImportSync().getOverallListener().onEvent(
					ProcessListener.OPERATION.DELETE,
					ProcessListener.STATE.SUCCESS,
					id,
					null,
					cv,
					1,
					null);

		}

		// Deleted rows that were not read are reported together as one event with id 0 and the
		// remaining count. For example, 5 deleted and 0 read give one event with a count of 5.
		if (content.size() < delete) {
			calendarHelper.getImportSync().getCurrentListener().onEvent(
					ProcessListener.OPERATION.DELETE,
					ProcessListener.STATE.SUCCESS,
					0,
					null,
					null,
					delete - content.size(),
					null);

			calendarHelper.getImportSync().getOverallListener().onEvent(
					ProcessListener.OPERATION.DELETE,
					ProcessListener.STATE.SUCCESS,
					0,
					null,
					null,
					delete - content.size(),
					null);

		}
	}

	/**
	 * Without errors, the account's notification is cleared. With errors, the collector is
	 * serialized into a file named after the account name's hash, and a notification is shown with
	 * one intent that opens the report and another that syncs again. If writing fails, the
	 * notification carries the exception instead of the file.
	 */
	private void reportError(Account account) {
		if (isRunningInTest()) {
			log.debug("Skipping error collection due to testing…");
			return;
		}

		ObjectOutputStream oos = null;

		try {
			// Prepared first, before the early return and before createFile.
			FileContentProvider.prepare(getContext());

			if (!errorCollector.hasErrors()) {
				NotificationHelper.cancel(getContext(), NotificationIds.getAccountId(account));
				return;
			}

			Pair<File, Uri> pair = FileContentProvider.createFile(getContext(), "" + account.name.hashCode());
			oos = new ObjectOutputStream(new FileOutputStream(pair.first));

			// Attached just before writing so the serialized collector has the context when the
			// report is built.
			errorCollector.attachContext(getContext());
			oos.writeObject(errorCollector);
			oos.flush();

			Intent intent = new Intent(getContext(), Constants.syncReportClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			intent.putExtras(SyncerReportActivity.createDataArgs(account.name, pair.second));

			Intent i = new Intent(getContext(), Constants.syncReportClass);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtras(SyncerReportActivity.createSyncAgainArgs(account.name));

			ScheduleNotifier.showNotification(getContext(),
					account.name.hashCode(),
					getContext().getString(R.string.syncer_notification_title),
					getContext().getString(R.string.syncer_notification_message, account.name),
					intent,
					i);

		} catch (Exception e) {
			log.error("Persisting error collector failed.", e);

			Intent intent = new Intent(getContext(), Constants.syncReportClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			intent.putExtras(SyncerReportActivity.createAccountExceptionArgs(account.name, new SerializableException(e, getContext())));
			Intent i = new Intent(getContext(), Constants.syncReportClass);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtras(SyncerReportActivity.createSyncAgainArgs(account.name));

			ScheduleNotifier.showNotification(getContext(),
					account.name.hashCode(),
					getContext().getString(R.string.syncer_notification_title),
					getContext().getString(R.string.syncer_notification_message, account.name),
					intent,
					i);

		} finally {
			IoUtils.closeQuietly(oos);
		}
	}

	/**
	 * The local CTag may be null, and TextUtils.equals treats null against any non-null tag as a
	 * difference, so such a calendar is imported.
	 */
	private boolean hasRemoteChanges(AndroidCalendar androidCalendar, CalDavCalendar calendar) {
		log.info("CTag local: [{}], remote: [{}], forgetCTag: [{}]", androidCalendar.getCTag(), calendar.getcTag(), forgetCTag);

		if (TextUtils.isEmpty(calendar.getcTag()) || forgetCTag) {
			return true;
		}

		return !TextUtils.equals(calendar.getcTag(), androidCalendar.getCTag());
	}
}
