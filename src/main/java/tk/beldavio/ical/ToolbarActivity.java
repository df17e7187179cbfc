/*
 * Activities built on it get a shared options menu, a toolbar action bar with an up button, and a
 * CalendarManager that is set up in onCreate, told about pause and resume, and released in
 * onDestroy. Which menu items are visible depends on the concrete activity type and the app type.
 * The two inner listeners send donate and unlock dialog buttons to a store page, a donation dialog
 * or the license screen. Unlock results come back through onActivityResult.
 */
package tk.beldavio.ical;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

import app.util.IntentUtils;
import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.settings.SettingsFragment;
import tk.beldavio.ical.licensing.AppType;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.SupportEmailDialogListener;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;
import tk.beldavio.icalimportexport.R;

/**
 * Base activity that sets up the toolbar, the common options menu and the
 * loading view.
 */
public class ToolbarActivity extends android.support.v7.app.AppCompatActivity {

	private LoadingPanelView loadingView;
	/**
	 * Assigned in onCreate and released in onDestroy; it is null before onCreate.
	 */
	private CalendarManager lifecycleHelper;

	/**
	 * Builds inner listeners bound to this activity; the no-argument variants wrap no listener.
	 */
	public DonateClickListener createDonateListener(
			final DialogInterface.OnClickListener onClickListener) {
		return new DonateClickListener(onClickListener);
	}

	public UnlockClickListener createUnlockListener(
			final DialogInterface.OnClickListener onClickListener) {
		return new UnlockClickListener(onClickListener);
	}

	public DonateClickListener createDefaultDonateListener() {
		return new DonateClickListener();
	}

	public CalendarManager getLifecycleHelper() {
		return lifecycleHelper;
	}

	public LoadingPanelView getLoadingView() {
		return loadingView;
	}

	public UnlockClickListener createDefaultUnlockListener() {
		return new UnlockClickListener();
	}

	/**
	 * Get Toolbar control.
	 *
	 * 
	 * @return the Toolbar Object.
	 */
	protected Toolbar getToolbar() {
		return (Toolbar) findViewById(R.id.toolbar);
	}

	public boolean isLicensed() {
		return LicenseController.getInstance(this).isPremium();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// UNLOCK_AND_FINISH closes this activity when the license screen returns, whatever the
		// result code. A plain UNLOCK is consumed without action, and any other request goes to
		// the superclass.
		if (requestCode == UnlockClickListener.UNLOCK_AND_FINISH) {
			finish();
		} else if (requestCode == UnlockClickListener.UNLOCK) {
			// nothing to do after a plain unlock
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// show the overflow menu even on devices with a hardware menu key
		try {
			// Reads a private field by reflection. If it is missing or not accessible, the
			// exception is swallowed and the default stays.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}
		// Must run after super.onCreate, because the later lifecycle callbacks use lifecycleHelper
		// without a null check.
		lifecycleHelper = CalendarManager.getInstance(this);
		lifecycleHelper.setUp(this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_new, menu);

		// Settings is shown only in NavigationActivity, which is what keeps the cast in
		// onOptionsItemSelected valid.
		if (!(this instanceof NavigationActivity)) {
			menu.findItem(R.id.menu_settings).setVisible(false);
		}

		menu.findItem(R.id.menu_donate).setVisible(!(this instanceof LicenseActivity));

		// Unlock is offered only for the GENERIC app type and never on the license screen itself.
		boolean showUpgrade = (AppType.getType(this) == AppType.TYPE.GENERIC)
				&& !(this instanceof LicenseActivity);
		menu.findItem(R.id.menu_unlock).setVisible(showUpgrade);

		return true;
	}

	@Override
	protected void onDestroy() {
		lifecycleHelper.release();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Items are matched by id in turn. The settings item does nothing when a SettingsFragment
		// already fills the start container, so repeated taps don't stack copies.
		if (item.getItemId() == R.id.menu_help) {
			DialogFactory.showAboutDialog(this);
		} else if (item.getItemId() == R.id.menu_changelog) {
			DialogFactory.showChangelogDialog(this, null);
		} else if (item.getItemId() == R.id.menu_license) {
			DialogFactory.showLicenseDialog(this);
		} else if (item.getItemId() == R.id.menu_donate) {
			// The donate dialog gets an unlock listener with no follow-up action and the default
			// donate listener.
			DialogFactory.showDonateDialog(this, createUnlockListener(null),
					createDefaultDonateListener(), null);
		} else if (item.getItemId() == R.id.menu_support) {
			DialogFactory.showSupportDialog(this, new SupportEmailDialogListener(this, "Support"),
					null);
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.menu_unlock) {
			startActivity(new Intent(this, LicenseActivity.class));
		} else if (item.getItemId() == R.id.menu_settings
				&& !(getSupportFragmentManager().findFragmentById(R.id.content_start_fragment) instanceof SettingsFragment)) {
			((NavigationActivity) this).startFragment(SettingsFragment.class, new Bundle(), 0,
					true);
		}
		// The superclass result is returned for every item, whether it was handled above or not.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Cleared on pause and set again on resume, so the stored current activity is this one
		// only between onResume and onPause.
		ICalApplication.setCurrentActivity(null);
		lifecycleHelper.onActivityPaused();
		super.onPause();
	}

	@Override
	protected void onResume() {
		ICalApplication.setCurrentActivity(this);
		// Forces onCreateOptionsMenu to run again, so item visibility is re-evaluated each time
		// the activity returns.
		supportInvalidateOptionsMenu();
		lifecycleHelper.onActivityResumed();
		super.onResume();
	}

	@Override
	public void setContentView(final int layoutResId) {
		// Subclass layouts must contain R.id.toolbar, because getSupportActionBar is used right
		// after setSupportActionBar. The loading panel is looked up in the same pass.
		super.setContentView(layoutResId);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		loadingView = (LoadingPanelView) findViewById(R.id.loading);
	}

	public class DonateClickListener implements DialogInterface.OnClickListener {
		final ToolbarActivity activity = ToolbarActivity.this;
		boolean unused;
		DialogInterface.OnClickListener listener;

		public DonateClickListener(final DialogInterface.OnClickListener listener) {
			this(false);
			this.listener = listener;
		}

		public DonateClickListener() {
			this(false);
		}

		public DonateClickListener(final boolean finishAfter) {
			this.unused = finishAfter;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// GENERIC builds show an in-app donation dialog whose listener wraps this one; other
			// builds open the store URL from resources.
			if (AppType.getType(ToolbarActivity.this) == AppType.TYPE.GENERIC) {
				DialogFactory.showBeerDialog(ToolbarActivity.this,
						new PaypalDonationListener(this));
			} else {
				IntentUtils.openUrl(ToolbarActivity.this,
						getString(R.string.dialog_donate_beer_playstore_url));
			}
		}

	}

	public class UnlockClickListener implements DialogInterface.OnClickListener {

		/**
		 * Request codes passed to startActivityForResult and matched in onActivityResult.
		 */
		public static final int UNLOCK = 8897;
		private static final int UNLOCK_AND_FINISH = 8896;
		private boolean finishAfter;
		private DialogInterface.OnClickListener listener;

		public UnlockClickListener(final DialogInterface.OnClickListener listener) {
			this(false);
			this.listener = listener;
		}

		public UnlockClickListener() {
			this(false);
		}

		public UnlockClickListener(final boolean finishAfter) {
			this.finishAfter = finishAfter;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {

			// Non-GENERIC builds open a store page. A package ending in ".trial" loses it, and any
			// other gets ".premium", so "a.b.trial" becomes "a.b" and "a.b" becomes "a.b.premium".
			// replace removes every ".trial", not only the suffix.
			if (AppType.getType(ToolbarActivity.this) != AppType.TYPE.GENERIC) {
				try {
					String packageName = getPackageName();
					if (packageName.endsWith(".trial")) {
						packageName = packageName.replace(".trial", "");
					} else {
						packageName = packageName + ".premium";
					}

					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
							+ packageName)));

				} catch (Exception e) {
					// If the store view can't be started, the payment URL from resources is opened
					// instead.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.license_payment_url))));
				}

				if (finishAfter) {
					finish();
				}
			} else { // GENERIC app
				// GENERIC builds open the license screen for a result, and the request code
				// decides in onActivityResult whether this activity finishes afterwards.
				int requestCode;
				if (finishAfter) {
					requestCode = UNLOCK_AND_FINISH;
				} else {
					requestCode = UNLOCK;
				}
				startActivityForResult(new Intent(ToolbarActivity.this, LicenseActivity.class),
						requestCode);
			}

			// The wrapped listener runs after the unlock action in both branches.
			if (listener != null) {
				listener.onClick(dialog, which);
			}
		}

	}
}
