/*
 * Runs the checks and setup an activity needs at startup, then shows a dialog for each problem it
 * found. startTask first requests any missing calendar or storage permission and resumes through
 * onRequestPermissionsResult. doInBackground checks the calendar providers, license, sync
 * settings, boot state and updates, reads a stored crash, and opens any calendar attachment from
 * the intent. It records its results in fields that onSuccess reads. onSuccess counts the dialogs
 * it shows in pendingDialogs, and each click or dismiss lowers that count until showDialogsIfReady
 * can hide the loading panel.
 */
package tk.beldavio.ical.tasks;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.FileContentProvider;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.exceptions.NoCalendarPermission;
import tk.beldavio.ical.migration.MigrationContainerFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.inputAdapters.connectionhandles.DocumentConnectionHandle;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.AttendeeColumns;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._import.tag.TagImportHandler;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.BootTool;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.update.Updater;
import tk.beldavio.icalimportexport.R;

public class StartupTask extends BaseProgressTask<Intent, Void> implements
		DialogInterface.OnDismissListener, DialogInterface.OnClickListener {

	private static final Logger LOG = LoggerFactory
			.getLogger("tk.beldavio.ical.tasks.BootinUpTask");

	/**
	 * True only when all four calendar content providers could be acquired. Set in doInBackground
	 * and read in onSuccess.
	 */
	private boolean valid;
	private final Preferences settings;
	private CredentialInputAdapter credentialAdapter;
	private Exception parseException;

	private boolean migrationNeeded = false;
	private boolean freeAndProInstalled = false;
	private boolean syncDisabled = false;

	/**
	 * Number of dialogs shown by onSuccess that have not been answered yet. The loading panel is
	 * hidden only once this reaches zero.
	 */
	private int pendingDialogs = 0;

	private Exception savedException;
	private LicenseController.LICENSE license;

	private StartActivity activity3;

	private Handler handler2;

	public StartupTask(final StartActivity activity,
			final LoadingPanelView loadingView, final Preferences settings) {
		super(activity, loadingView);
		this.activity3 = activity;
		this.settings = settings;
	}

	/**
	 * The exception is read from exception.bak in the cache directory. The file is deleted in
	 * finally, so a stored crash is reported at most once. Any read or cast failure gives null.
	 */
	private Exception readSavedException() {
		final File file = new File(this.activity3.getCacheDir(), "exception.bak");

		Exception exception = null;

		if (file.exists()) {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new FileInputStream(file));
				exception = (Exception) ois.readObject();
			} catch (final Exception e1) {
				// nothing to do\u2026
			} finally {
				IoUtils.closeQuietly(ois);
				file.delete();
			}
		}

		return exception;
	}

	@Override
	protected boolean isCancellable() {
		return false;
	}

	/**
	 * Called after each dialog callback and at the end of onSuccess. The panel is hidden only when
	 * no counted dialog is left and canRunWithLicense accepts the license and adapter.
	 */
	private void showDialogsIfReady() {
		if (this.pendingDialogs == 0) {
			if (this.canRunWithLicense(this.license, this.credentialAdapter)) {
				this.getProgressView().hide();
			}
		}
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Both click and dismiss lower the count, each one calling showDialogsIfReady.
		this.pendingDialogs--;
		this.showDialogsIfReady();
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		this.pendingDialogs--;
		this.showDialogsIfReady();
	}

	private static final String[] PERMISSIONS = new String[] {
			Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Returns null, not an empty array, when every permission is granted, and callers test for
	 * null. If only storage is denied, the result holds that one permission.
	 */
	public static String[] getMissingPermissions(final Context context) {
		final List<String> missingPermissions = new ArrayList<>();
		for (final String permission : StartupTask.PERMISSIONS) {
			if (android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
				missingPermissions.add(permission);
			}
		}

		if (missingPermissions.size() > 0) {
			final int size = missingPermissions.size();
			return missingPermissions.toArray(new String[size]);
		}

		return null;
	}

	/**
	 * The intent data takes precedence. Otherwise an "ics" extra gives a URI with scheme "intent"
	 * and scheme-specific part "ics", which copyToCache later uses as the extra's key.
	 */
	private Uri getUriFromIntent(final Intent intent) {
		Uri data = null;
		if (intent.getData() != null) {
			data = intent.getData();
		} else if (intent.hasExtra("ics")) {
			data = Uri.fromParts("intent", "ics", null);
		}

		return data;
	}

	/**
	 * Keeps the intent while permissions are requested, so onRequestPermissionsResult can start
	 * the task with it.
	 */
	private Intent pendingIntent;

	@Override
	public void startTask(final Intent intent) {
		// The handler is bound to the thread calling startTask. showLoadingText posts through it
		// from the background, so it must exist before super.startTask runs.
		this.handler2 = new Handler();

		final String[] missingPermissions = StartupTask
				.getMissingPermissions(this.activity3);
		if (missingPermissions != null) {
			this.onPreExecute();

			this.pendingIntent = intent;

			boolean shouldRationale = false;

			// A rationale dialog appears only when a calendar permission is missing. A
			// storage-only request goes out directly after a 500 ms delay.
			for (final String permission : missingPermissions) {
				if (TextUtils.equals(Manifest.permission.READ_CALENDAR, permission)
						|| TextUtils.equals(Manifest.permission.WRITE_CALENDAR,
								permission)) {
					shouldRationale = true;
					break;
				}
			}

			if (shouldRationale) {
				DialogFactory.showInfoDialog(
						this.getContext()
								.getString(
										R.string.dialog_permission_request_message),
						this.getContext(), (dialog) -> this
								.requestPermissions(missingPermissions));
			} else {
				this.handler2.postDelayed(
						() -> requestPermissions(missingPermissions), 500);
			}
		} else {
			super.startTask(intent);
		}
	}

	private void showLoadingText(final int text) {
		// we need to show it in the main thread
		this.handler2.post(() -> StartupTask.this.getProgressView()
				.setLoadingText(text));
	}

	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		// A denied calendar permission shows a fatal dialog and finishes the activity. A denied
		// storage permission does not stop startup.
		for (int i = 0; i < grantResults.length; i++) {
			if ((Manifest.permission.WRITE_CALENDAR.equals(permissions[i])
					|| Manifest.permission.READ_CALENDAR.equals(permissions[i]))
					&& grantResults[i] == PackageManager.PERMISSION_DENIED) {
				DialogFactory.showFatalErrorDialog(this.activity3,
						new NoCalendarPermission(),
						(dialog) -> StartupTask.this.activity3
								.finishDirectly());

				return;
			}
		}

		super.startTask(this.pendingIntent);
	}

	private void requestPermissions(final String[] missingPermissions) {
		// Skips the request while the activity is finishing.
		if (!this.activity3.isFinishing()) {
			final int requestCode = 200;
			ActivityCompat.requestPermissions(this.activity3, missingPermissions, requestCode);
		}
	}

	public static boolean isFreeInstalled(final Context context) {
		// Returns false, so migrationNeeded is always false and a migration starts only when
		// MigrationContainerFragment.hasBackup is true.
		return false;
	}

	public static boolean isPremiumInstalled(final Context context) {
		return isPackageInstalled(context, "tk.beldavio.icalimportexport.premium");
	}

	@Override
	protected Void doInBackground(final Intent intent) {
		StartupTask.LOG.debug("Bootin up started\u2026");
		this.showLoadingText(R.string.task_bootin_up_loading_checkprequesites);
		try {
			ContentProviderClient client = this
					.acquireProviderClient(AndroidCalendar.CONTENT_URI);

			// The && chain stops at the first missing provider. Each client is released at once,
			// because only the providers' availability is checked here.
			this.valid = releaseClient(client) && releaseClient(this.acquireProviderClient(EventColumns.CONTENT_URI))
					&& releaseClient(this.acquireProviderClient(Reminder.CONTENT_URI))
					&& releaseClient(this.acquireProviderClient(AttendeeColumns.CONTENT_URI));

			if (!this.valid) {
				return null;
			}
		} catch (final Exception e) {
			// Recorded for onSuccess, which shows it as a fatal error and finishes the activity.
			this.initException = e;
			LOG.error("Initialization checking failed.", e);
			return null;
		}

		this.showLoadingText(R.string.task_bootin_up_loading_license);
		this.license = LicenseController.getInstance(this.activity3)
				.checkLicenseBlocking();

		this.showLoadingText(R.string.task_bootin_up_loading_cleanup);
		FileContentProvider.init(this.activity3);

		final AccountHelper accountHelper = new AccountHelper(this.activity3);

		// The sync dialog is needed only when master sync is off while at least one iCal account
		// still has automatic sync for the calendar authority.
		if (!ContentResolver.getMasterSyncAutomatically()) {
			final Account[] icalAccounts = accountHelper.getICalAccounts();
			for (final Account account : icalAccounts) {
				if (ContentResolver.getSyncAutomatically(account,
						CalendarContract.AUTHORITY)) {
					this.syncDisabled = true;
					break;
				}
			}
		}

		// Failures in tag calendar cleanup are ignored so that startup continues.
		try {
			TagImportHandler.cleanUnusedTagCalendars(this.getContext());
		} catch (final Exception e) {
			// nothing should happen
		}

		/*
		 * Check if boot was called, if not log error
		 */
		final BootTool.TYPE bootType = BootTool.getBootType(this.getContext());
		if (bootType != BootTool.TYPE.BOOT_CALLED) {
			LOG.info("Boot was not called {}\u2026", bootType);
			JobService.sendBoot(this.getContext(), "BootinUp-" + bootType);
		}

		Updater.checkForUpdates(this.getContext(), this.settings);

		// Set whenever the premium package is installed; onSuccess then shows the free-and-pro
		// dialog.
		this.freeAndProInstalled = StartupTask
				.isPremiumInstalled(this.getContext());
		this.migrationNeeded = StartupTask.isFreeInstalled(this
				.getContext());

		this.showLoadingText(R.string.task_bootin_up_loading_legacyaccount);
		AccountHelper.legacyAccountCreator(this.activity3);

		this.showLoadingText(R.string.task_bootin_up_loading_exceptions);
		this.savedException = this.readSavedException();

		// Attachment errors, including a URI without a scheme, end up in parseException and appear
		// as an error dialog instead of stopping startup.
		try {
			final Uri uri = this.getUriFromIntent(intent);

			if (uri != null) {
				this.showLoadingText(R.string.task_bootin_up_loading_icalendar);
				this.credentialAdapter = this.openAttachment(uri, intent);
			}
		} catch (final Exception e) {
			this.parseException = e;
			LOG.error("Parsing of uri failed.", e);
		}

		return null;
	}

	/**
	 * Scans every installed package for an exact name match. Any exception from the package
	 * manager gives false.
	 */
	private static boolean isPackageInstalled(final Context context,
			final String packagename) {
		try {
			final List<PackageInfo> installedPackages = context
					.getPackageManager().getInstalledPackages(0);

			for (final PackageInfo packageInfo : installedPackages) {
				if (TextUtils.equals(packagename, packageInfo.packageName)) {
					return true;
				}
			}
		} catch (final Exception e) {
			// nothing to do;
		}

		return false;
	}

	private Exception initException;

	@Override
	protected void onSuccess(final Void result) {
		this.pendingDialogs = 0;

		// An init exception and an invalid provider state each return before the other dialogs.
		// The loading panel stays visible while their finishing dialog is open.
		if (this.initException != null) {
			DialogFactory.showFatalErrorDialog(this.activity3,
					this.initException,
					(dialog) -> StartupTask.this.activity3.finishDirectly());
			return;
		}

		if (!this.valid) {
			DialogFactory.showBeerDialog(this.activity3, (dialog,
					which) -> StartupTask.this.activity3.finishDirectly());
			return;
		}

		// Only these three license states show a dialog; any other state shows none here.
		if (this.license == LicenseController.LICENSE.PREMIUM_LICENSE_ERROR
				|| this.license == LicenseController.LICENSE.PREMIUM_UNLICENSED
				|| this.license == LicenseController.LICENSE.FREE_LICENSE_ERROR) {
			LOG.error("License error: {}", this.license);

			DialogFactory.showLicenseErrorDialog(this.activity3, this.license,
					this);
			this.pendingDialogs++;
		}

		if (this.savedException != null) {
			DialogFactory.showAppCrashDialog(this.activity3, this.savedException,
					this);
			this.pendingDialogs++;
		}

		if (this.parseException != null) {
			DialogFactory.showErrorDialog(this.activity3, this.parseException, this);
			this.pendingDialogs++;
		}

		// Because of the else, migration is never started in the same run as the free-and-pro
		// dialog.
		if (this.freeAndProInstalled) {
			DialogFactory.showInfoDialog(
					this.activity3
							.getString(R.string.dialog_is_free_and_pro_installed),
					this.activity3, this);
			this.pendingDialogs++;
		} else if (this.migrationNeeded
				|| MigrationContainerFragment.hasBackup(this.activity3)) {
			// Looking up the fragment by its class-name tag keeps a second migration container
			// from starting.
			if (this.activity3.getSupportFragmentManager().findFragmentByTag(
					MigrationContainerFragment.class.getName()) == null) {
				LOG.info("Restarting migration container\u2026");
				this.activity3.startFragment(MigrationContainerFragment.class,
						new Bundle(), 0, true);
			} else {
				LOG.info("Migration container already running\u2026");
			}
		}

		if (this.syncDisabled) {
			DialogFactory.showMasterSyncDialog(this.activity3, this);
			this.pendingDialogs++;
		}

		// Counted only when the factory actually creates a dialog.
		if (DialogFactory.createVendorAutostartDialog(this.activity3, true, this) != null) {
			this.pendingDialogs++;
		}

		if (this.settings.isDisclaimerPending()) {
			// The first listener finishes the activity, while this task as second listener only
			// lowers the count.
			DialogFactory.showDisclaimerDialog(this.activity3,
					(dialog, which) -> StartupTask.this.activity3
							.finishDirectly(),
					this);
			this.pendingDialogs++;
		}

		// If no dialog was counted, the panel check runs here right away.
		this.showDialogsIfReady();
	}

	private CredentialInputAdapter openAttachment(final Uri uri,
			final Intent intent) throws IOException {

		// An activity restored from history would import the same URI again, so no adapter is made
		// and credentialAdapter stays null.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
			// was started from history
			LOG.debug("Launched from history with uri\u2026");
			return null;
		} else {
			LOG.debug("Parsing uri: {}", uri);

			// "file" URIs are read directly. Content URIs use the document API when it is
			// available on KitKat and later, and are otherwise copied to the cache. "intent" URIs
			// are copied too, and any other scheme goes to fromUri.
			if (uri.getScheme().equals("file")) {
				return CredentialInputAdapter.fromUri(uri);
			} else if (uri.getScheme().equals("content")
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
					&& DocumentConnectionHandle
							.isAvailable(this.getContext(),
									DocumentConnectionHandle.DOCUMENT_TYPE.OPEN)) {
				return new CredentialInputAdapter(
						new Resource(uri),
						null,
						null,
						CredentialInputAdapter.TYPE.DOCUMENT);
			} else if (uri.getScheme().equals("content")
					|| uri.getScheme().equals("intent")) {
				return this.copyToCache(intent, uri);
			} else {
				return CredentialInputAdapter.fromUri(uri);
			}
		}
	}

	/**
	 * Writes to the fixed name attachment.ics, replacing any earlier copy. Content is streamed
	 * with a 1024-byte buffer; for the "intent" scheme, the string extra named by the
	 * scheme-specific part is written.
	 */
	private CredentialInputAdapter copyToCache(final Intent intent,
			final Uri uri) throws IOException {
		// copy the content or the intent extra into the cache.
		final File cacheFile = new File(this.getContext().getCacheDir(),
				"attachment.ics");

		LOG.debug("Loading file: {}", uri);

		if (uri.getScheme().equals("content")) {
			InputStream is = null;
			FileOutputStream os = null;
			try {
				is = this.getContext().getContentResolver()
						.openInputStream(uri);
				os = new FileOutputStream(cacheFile);

				IoUtils.copy(is, os, 1024, false);
			} finally {
				IoUtils.closeQuietly(is);
				IoUtils.closeQuietly(os);
			}
		} else {
			BufferedWriter bufferedWriter = null;
			try {
				bufferedWriter = new BufferedWriter(new FileWriter(cacheFile));
				final String stringExtra = intent.getStringExtra(uri
						.getSchemeSpecificPart());
				bufferedWriter.write(stringExtra);

			} finally {
				IoUtils.closeQuietly(bufferedWriter);
			}
		}

		// The adapter points at the cached file's URL, not at the original URI.
		return new CredentialInputAdapter(new Resource(cacheFile.toURI()
				.toURL()), null, null, null);
	}

	/**
	 * A null client counts as a missing provider and gives false. Otherwise the client is released
	 * and true is returned.
	 */
	private static boolean releaseClient(final ContentProviderClient client) {
		if (client == null) {
			return false;
		}
		client.release();
		return true;
	}

	private ContentProviderClient acquireProviderClient(final Uri uri) {
		final ContentProviderClient client = this.activity3
				.getContentResolver().acquireContentProviderClient(uri);

		// Only logs here; the caller turns the null into valid = false.
		if (client == null) {
			LOG.error("Essential contentprovider: {} is missing.", uri);
		}

		return client;
	}

	// Overridden by subclasses.
	protected boolean canRunWithLicense(final LicenseController.LICENSE license,
			final CredentialInputAdapter adapter) {
		throw null;
	}
}
