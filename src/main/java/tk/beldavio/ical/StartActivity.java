/*
 * Entry activity that turns each launch intent into a LicenseCheckTask, kept as
 * permissionController, after first clearing the fragment back stack when the intent carries one.
 * Permission results with request code 200 go back to that task. A single denied permission under
 * code 201 offers the app's system settings page. The remaining methods serve other classes: they
 * load calendars through the lifecycle helper, choose between the one-click and default calendar,
 * and show a changelog snackbar on first open. onDestroy resets LicenseController and closes the
 * log file.
 */
package tk.beldavio.ical;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;

import app.task.ActivityContinueCheck;
import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.tasks.StartupTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.backstack.BackStack;
import tk.beldavio.icalimportexport.R;

public class StartActivity extends NavigationActivity {
	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.StartActivity");

	/**
	 * Set in onCreate before handleIntent, so the task built there receives it.
	 */
	Preferences settings2;

	private StartupTask permissionController;


	/**
	 * Starts the startup task for the given intent.
	 *
	 * @param intent the intent to evaluate
	 */
	private void handleIntent(final Intent intent) {
		// Each intent replaces the previous task, so later permission results reach only the
		// newest one.
		permissionController = new LicenseCheckTask(this, this, getLoadingView(), settings2, intent);
		permissionController.startTask(intent);
	}

	final void dispatchLaunchAction(Intent intent) {
		// An intent without a back stack starts nothing.
		BackStack stack = BackStack.fromIntent(intent);
		if (stack != null) {
			stack.startStack(this);
		}
	}

	final boolean shouldHandleLaunch(Intent intent) {
		// An intent relaunched from the recents list returns false even if it carries a back
		// stack; otherwise the result is whether one is present.
		boolean isHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
		if (isHistory) {
			logger.debug("Launching from history\u2026");
			return false;
		}
		BackStack stack = BackStack.fromIntent(intent);
		return stack != null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 123 ends this activity whatever the result; other codes go to the parent
		// handling.
		if (requestCode == 123) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		settings2 = PreferenceStore.getInstance(this);
		// clear the current back stack before it is rebuilt from the intent
		if (BackStack.hasBackStack(getIntent())) {
			try {
				// A null name with flag 1 (POP_BACK_STACK_INCLUSIVE) pops every entry, and
				// executing pending transactions applies this at once, before handleIntent runs. A
				// failure is only logged.
				getSupportFragmentManager().popBackStack(null, 1);
				getSupportFragmentManager().executePendingTransactions();
			} catch (Exception e) {
				logger.error("Pop backstack failed when stack rebuilding in onCreate()\u2026");
			}
		}
		handleIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		// LicenseController's static state and the log file are released before the parent
		// teardown.
		LicenseController.reset();
		AndroidLogger.closeLogFile();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// clear the current back stack before it is rebuilt from the intent
		if (BackStack.hasBackStack(intent)) {
			try {
				getSupportFragmentManager().popBackStack(null, 1);
				getSupportFragmentManager().executePendingTransactions();
			} catch (Exception e) {
				logger.error("Pop backstack failed when stack rebuilding in onNewIntent(\u2026)\u2026");
			}
		}
		handleIntent(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 200 is routed to the startup task only while one exists; with no task it falls
		// through to the parent handler.
		if (permissionController != null && requestCode == 200) {
			permissionController.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else if (requestCode == 201 && permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
			// not granted, tell the user, start settings if he wants
			DialogFactory.createConfirmDialog(//
					this,//
					R.string.dialog_permission_not_granted_title,//
					R.string.dialog_permission_not_granted_message,//
					R.string.dialog_permission_not_granted_settings,//
					android.R.string.cancel,//
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens the system app details screen for this package, where the
							// permission can be granted by hand.
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							startActivity(intent);

						}
					}, null);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Shows a snackbar offering the changelog, if enabled in the preferences.
	 */
	void finishActivity() {
		if (settings2.isFirstOpen()) {
			String information = getString(R.string.snackbar_changelog, "3.2v224");
			// Duration -2 is Snackbar.LENGTH_INDEFINITE, so the snackbar stays until dismissed; it
			// is anchored to the calendar view from CalendarSelectionActivity.
			final Snackbar snackbar = Snackbar.make(getCalendarView(), information, -2);
			snackbar.setAction(R.string.snackbar_changelog_show, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogFactory.showChangelogDialog((Context) StartActivity.this, (DialogInterface.OnDismissListener) null);
				}
			});
			snackbar.getView().getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			final SnackbarDismissCallback callback = new SnackbarDismissCallback(StartActivity.this);
			snackbar.setCallback(callback);
			snackbar.show();
		}

	}

	long getOneClickCalendarOrDefault(boolean useOneClick) {
		// 0 means no calendar. Example: with useOneClick true, one-click import on and a stored
		// one-click id of 0, the default calendar id is used, and 0 is returned when that is unset
		// too.
		long calendarId = 0L;
		if (useOneClick && settings2.isOneclickImport()) {
			calendarId = settings2.getOneClickCalendarId();
		}
		if (calendarId == 0L) {
			calendarId = settings2.getCalendarId();
		}
		return calendarId;
	}

	void loadCalendars(LoadingPanelView loadingPanel, boolean startOnLoad, final LoadCompletion completion) {
		// startOnLoad and completion are handed to CalendarLoadCallback along with this activity,
		// and the panel goes to the progress request.
		getLifecycleHelper().requestCalendarsWithProgress(new CalendarLoadCallback(this, startOnLoad, completion), loadingPanel, new ActivityContinueCheck(this));
	}

	void loadCalendarsForAdapter(BasicInputAdapter adapter, boolean popBackStack) {
		// popBackStack is used twice: as startOnLoad for the load callback and as the flag of
		// ImportStartCallback, which also gets the adapter. The panel uses a default Config.
		loadCalendars(new LoadingPanelView(this, new LoadingPanelView.Config()), popBackStack, new ImportStartCallback(this, popBackStack, adapter));
	}

	/**
	 * Premium users choose how to import first; choosing import loads calendars. All
	 * other licenses load at once.
	 */
	void refreshCredentials(LicenseController.LICENSE official, final CredentialInputAdapter adapter) {
		if (LicenseController.LICENSE.PREMIUM == official) {
			// CredentialDialogClickListener handles the first choice; the second listener loads
			// calendars with popBackStack true, the same call non-premium licenses make directly.
			DialogFactory.showImportChoiceDialog(this, settings2, new CredentialDialogClickListener(this, adapter), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					loadCalendarsForAdapter(adapter, true);
				}
			});
		} else {
			loadCalendarsForAdapter(adapter, true);
		}
	}

	@Override
	public boolean shouldConfirmExit() {
		return true;
	}

	/**
	 * Callback passed through loadCalendars to CalendarLoadCallback.
	 */
	interface LoadCompletion {
		void onFinished();
	}

}
