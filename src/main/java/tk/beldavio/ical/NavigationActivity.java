/*
 * Hosts one content fragment at a time beside a navigation drawer, and keeps the drawer's checked
 * item, the toolbar toggle and the fragments' calendars in step with the fragment back stack. A
 * menu choice goes through handleMenuItem to launchFragmentDelayed, which posts a
 * DeferredNavigation after 250 ms. startFragmentOrChooseCalendar either parks a request in the
 * pending fields and opens the calendar chooser, or calls showFragmentInternal, which fills in
 * calendars and the request code before showFragment commits the transaction. Back-stack changes,
 * resume and calendar selection all funnel into updateCurrentFragment. setContentView must run
 * before anything touching the drawer, toggle, settings icon or navigation view, since it creates
 * them.
 */
package tk.beldavio.ical;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.dashboard.BooleanCallback;
import tk.beldavio.ical.dashboard.DashboardFragment;
import tk.beldavio.ical.dashboard.ExportFragment;
import tk.beldavio.ical.dashboard.InputFragment;
import tk.beldavio.ical.dashboard.InsertCallbacks;
import tk.beldavio.ical.caldav.setup.CalDavOverviewFragment;
import tk.beldavio.ical.calendarchooser.ChooseCalendarFragment;
import tk.beldavio.ical.fragments.extras.ExtrasFragment;
import tk.beldavio.ical.fragments.extras.TransferFragment;
import tk.beldavio.ical.schedule.ImportFragment;
import tk.beldavio.ical.settings.SettingsFragment;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.SupportEmailDialogListener;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;
import tk.beldavio.ical.views.CalendarView;
import tk.beldavio.icalimportexport.R;

public abstract class NavigationActivity extends ConfirmFinishActivity
		implements NavigationView.OnNavigationItemSelectedListener,
		FragmentManager.OnBackStackChangedListener,
		CalendarManager.CalendarsCallback {
	private final static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(NavigationActivity.class);

	/**
	 * Set only when showFragment clears the stack through getSupportFragmentManager().popBackStack(). The next onBackStackChanged
	 * then skips updateCurrentFragment, and the flag resets after that one callback.
	 */
	private boolean ignoreBackStackChange = false;
	/**
	 * Together with lastFragmentTime, remembers the last fragment class that showFragment actually
	 * committed, for its one-second duplicate guard.
	 */
	private String lastFragmentName;

	private long lastFragmentTime;

	private ImageView settingsIcon;
	DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * The toggle's own navigation listener, kept in setContentView so updateDrawerToggle can
	 * restore it once the back stack empties.
	 */
	private View.OnClickListener drawerToggleAction;

	private NavigationView navigationView;

	private boolean animateFragments = true;

	/**
	 * Obtained in onCreate; it holds the animation preference and receives the one-click calendar
	 * on each selection.
	 */
	private Preferences calendarModel;

	/**
	 * These pending fields hold a request stopped by startFragmentOrChooseCalendar. They are
	 * replayed by onCalendarSelected or by a RESULT_OK for request code 400, and cleared on cancel.
	 */
	private Class<? extends android.support.v4.app.Fragment> pendingFragmentClass;

	private Bundle pendingArguments;

	private int pendingRequestCode;

	private boolean pendingAddToBackStack;
	/**
	 * One shared listener for the settings, more and support icons wired in setContentView.
	 */
	private View.OnClickListener iconClickListener = new ItemClickListener(this);

	private void clearPendingFragment() {
		setPendingFragment(null, null, 0, false);
	}

	/**
	 * Finds the checked entry to save under storedMenuId. The settings icon wins; otherwise the
	 * first checked item found depth-first through submenus is returned, or 0 when nothing is
	 * checked.
	 */
	private int getCheckedMenuId() {
		if (settingsIcon.isSelected())
			return R.id.list_item_navigation_settings;

		for (int i = 0; i < navigationView.getMenu().size(); i++) {
			final int itemId = findCheckedItemId(navigationView.getMenu()
					.getItem(i));
			if (itemId != 0)
				return itemId;
		}
		return 0;
	}

	/**
	 * Recurses through submenus so only leaf items are unchecked, then deselects the settings
	 * icon, which lives outside the menu.
	 */
	private void uncheckAllMenuItems() {
		for (int i = 0; i < navigationView.getMenu().size(); i++) {
			uncheckMenuItem(navigationView.getMenu().getItem(i));
		}
		setSettingsIconSelected(false);

	}

	/**
	 * Syncs the toolbar toggle even when no fragment is shown, then reloads the visible fragment's
	 * data and its action bar.
	 */
	private void updateCurrentFragment() {
		updateDrawerToggle();
		final BaseCalendarFragment fragment = getCurrentFragment();

		if (fragment == null)
			return;

		// The dashboard clears the drawer selection only at the root, when getBackStackEntryCount() is 0.
		if (fragment instanceof DashboardFragment
				&& getSupportFragmentManager().getBackStackEntryCount() == 0) {
			uncheckAllMenuItems();
		}
		fragment.onRefresh();
		refreshFragment(fragment);
	}

	/**
	 * With entries on the back stack, the toolbar shows an up action handled by
	 * FragmentActionClickListener. At the root, the drawer indicator and the saved
	 * drawerToggleAction return. For example, a count of 2 hides the indicator, and a count of 0
	 * restores it.
	 */
	private void updateDrawerToggle() {
		final int count = getSupportFragmentManager().getBackStackEntryCount();
		drawerToggle.setDrawerIndicatorEnabled(count == 0);
		if (count > 0)
			drawerToggle
					.setToolbarNavigationClickListener(new FragmentActionClickListener(this));
		else
			drawerToggle.setToolbarNavigationClickListener(drawerToggleAction);
	}

	/**
	 * The accent color filter is what makes the selection visible, so it is set and cleared
	 * together with the selected state.
	 */
	private void setSettingsIconSelected(boolean selected) {
		settingsIcon.setSelected(selected);
		if (selected)
			settingsIcon.setColorFilter(android.support.v4.content.ContextCompat.getColor(this,
					R.color.accent));
		else
			settingsIcon.clearColorFilter();
	}

	/**
	 * Maps a drawer or icon id to a delayed fragment launch and closes the drawer. It returns
	 * false only for the more and support entries, which open the overflow menu or a support
	 * dialog instead of a screen, so callers leave them unchecked. An unknown id launches nothing
	 * but still returns true. Only edit-calendars uses request code 400, the code onActivityResult
	 * treats as a calendar choice.
	 */
	public boolean handleMenuItem(final int menuId) {
		boolean handled;
		boolean goBack = false;
		switch (menuId) {
		case R.id.list_item_navigation_caldav:
			launchFragmentDelayed(CalDavOverviewFragment.class,
					new Bundle(), 0, false);
			break;
		case R.id.list_item_navigation_edit_calendars:
			launchFragmentDelayed(ChooseCalendarFragment.class,
					ChooseCalendarFragment.newArguments(true, null), 400, false);
			break;
		case R.id.list_item_navigation_export:
			launchFragmentDelayed(ExportFragment.class,
					ExportFragment.createArguments(true, getBaseCalendar(),
							false, null, null), 0, false);
			break;
		case R.id.list_item_navigation_extras:
			launchFragmentDelayed(ExtrasFragment.class, new Bundle(), 0, false);
			break;
		case R.id.list_item_navigation_import:
			launchFragmentDelayed(InputFragment.class,
					InputFragment.createArguments(true, getBaseCalendar(), false,
							null), 0, false);
			break;
		case R.id.list_item_navigation_more:
			if (getToolbar() != null) {
				getToolbar().showOverflowMenu();
			}
			goBack = true;
			break;
		case R.id.list_item_navigation_planned_export:
			launchFragmentDelayed(
					tk.beldavio.ical.schedule.ExportFragment.class,
					new Bundle(), 0, false);
			break;
		case R.id.list_item_navigation_planned_import:
			launchFragmentDelayed(ImportFragment.class, new Bundle(), 0,
					false);
			break;
		case R.id.list_item_navigation_planned_transfer:
			launchFragmentDelayed(
					tk.beldavio.ical.schedule.TransferFragment.class,
					new Bundle(), 0, false);
			break;
		case R.id.list_item_navigation_settings:
			launchFragmentDelayed(SettingsFragment.class, new Bundle(), 0,
					false);
			break;
		case R.id.list_item_navigation_support:
			goBack = true;
			DialogFactory.showSupportDialog(
					NavigationActivity.this,
					new SupportEmailDialogListener(
							NavigationActivity.this, "support"), null);
			break;
		case R.id.list_item_navigation_transfer:
			launchFragmentDelayed(
					tk.beldavio.ical.fragments.extras.TransferFragment.class,
					new Bundle(), 0, false);
			break;
		}

		handled = !goBack;
		drawerLayout.closeDrawer(8388611);

		return handled;
	}

	/**
	 * Applies the calendars in the result extras first, so a replayed pending fragment and the
	 * final refresh see them. For code 400, RESULT_OK stores the chosen calendar as one-click and
	 * replays the pending request, and the pending request is cleared whatever the result. Results
	 * flagged resultFromFragment go to the current fragment; otherwise, other codes go to the
	 * superclass. Any exception is logged and shown in an error dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AndroidCalendar calendar = null;
		try {
			if (data != null) {
				if (data.hasExtra("baseCalendar")) {
					calendar = (AndroidCalendar) data
							.getSerializableExtra("baseCalendar");
					setBaseCalendar(calendar);
				}

				if (data.hasExtra("topCalendar")) {
					AndroidCalendar topCal = (AndroidCalendar) data
							.getSerializableExtra("topCalendar");
					setTopCalendar(topCal);
				}
			}

			if (requestCode == 400) {
				if (resultCode == Activity.RESULT_OK) {
					if (calendar != null) {
						calendarModel.setOneClickCalendar(calendar);
					}

					if (pendingFragmentClass != null) {
						LOG.debug("Retaining pending intent.");
						showFragmentInternal(pendingFragmentClass,
								pendingArguments, pendingRequestCode,
								pendingAddToBackStack, false);
					}

				}
				clearPendingFragment();
				if (data != null
						&& data.getBooleanExtra("resultFromFragment", false)) {
					getCurrentFragment().onActivityResult(requestCode, resultCode, data);
				}
			} else {
				if (data != null
						&& data.getBooleanExtra("resultFromFragment", false)) {
					getCurrentFragment().onActivityResult(requestCode, resultCode, data);
				} else {
					super.onActivityResult(requestCode, resultCode, data);
				}
			}

			// Runs for every request code, after the calendars above were applied.
			getCurrentFragment().onRefresh();
		} catch (Exception e) {
			LOG.error("Activity result retrieval failed…", e);
			DialogFactory.showErrorDialog(this, e);
		}
	}

	/**
	 * Back first closes an open drawer. With a back stack, a BooleanCallback fragment can veto by
	 * returning false from onResult(false); otherwise the fragment leaves through
	 * finishWithResult(true) rather than a direct pop. At the root, the superclass handles back.
	 */
	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(8388611)) {
			drawerLayout.closeDrawer(8388611);
		} else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			BaseCalendarFragment fragment = getCurrentFragment();

			if (fragment != null) {
				if (fragment instanceof BooleanCallback) {
					if (!((BooleanCallback) fragment).onResult(false))
						return;
				}

				fragment.finishWithResult(true);
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Suppresses exactly one callback after showFragment popped the stack itself; the flag resets
	 * here whether or not it was set.
	 */
	@Override
	public void onBackStackChanged() {
		if (!ignoreBackStackChange) {
			updateCurrentFragment();
		}

		ignoreBackStackChange = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with removeOnBackStackChangedListener(this) in onDestroy.
		getSupportFragmentManager().addOnBackStackChangedListener(
				NavigationActivity.this);

		calendarModel = PreferenceStore.getInstance(this);
		// Loads the animation preference at creation, so both fragment transitions and
		// CalendarView follow it from the first screen.
		setAnimateFragments(calendarModel.isAnimateFragmentTransitions());
	}

	@Override
	protected void onDestroy() {
		getSupportFragmentManager().removeOnBackStackChangedListener(
				NavigationActivity.this);
		super.onDestroy();
	}

	/**
	 * Paired with addListener in onResume, so this activity is registered with the lifecycle
	 * helper only while resumed.
	 */
	@Override
	protected void onPause() {
		getLifecycleHelper().removeListener(this);
		super.onPause();
	}

	/**
	 * Reapplies the check saved in onSaveInstanceState, since the navigation view's own state
	 * saving is turned off. An id missing from the menu but equal to the settings icon's id
	 * reselects that icon; 0 means nothing was checked.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		final int menuId = savedInstanceState.getInt("storedMenuId");
		if (menuId == 0)
			return;

		final MenuItem itemById = navigationView.getMenu().findItem(menuId);
		if (itemById != null)
			itemById.setChecked(true);
		else if (menuId == settingsIcon.getId())
			setSettingsIconSelected(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateCurrentFragment();
		getLifecycleHelper().addListener(this);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("storedMenuId", getCheckedMenuId());
	}

	/**
	 * Wires the drawer after the layout is inflated. It builds the toggle against the toolbar,
	 * keeps the toggle's default navigation listener, hooks up the three icons and the navigation
	 * view, tints the header, and hides the CalDAV entry on SDK levels up to ICE_CREAM_SANDWICH.
	 */
	@Override
	public void setContentView(final int layoutResID) {
		super.setContentView(layoutResID);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(
				NavigationActivity.this, drawerLayout,
				getToolbar(), R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		drawerToggleAction = drawerToggle.getToolbarNavigationClickListener();

		drawerLayout.addDrawerListener(drawerToggle);

		drawerToggle.syncState();

		settingsIcon = (ImageView) findViewById(R.id.list_item_navigation_settings);
		settingsIcon.setOnClickListener(iconClickListener);
		findViewById(R.id.list_item_navigation_more).setOnClickListener(
				iconClickListener);
		findViewById(R.id.list_item_navigation_support).setOnClickListener(
				iconClickListener);

		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		navigationView
				.getHeaderView(0)
				.getBackground()
				.setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.colorPrimary),
						PorterDuff.Mode.SRC_IN);
		navigationView
				.getHeaderView(0)
				.setOnClickListener(new OpenDrawerClickListener(this));
		navigationView.getMenu()
				.findItem(R.id.list_item_navigation_caldav)
				.setVisible(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH);

		// The checked item is saved by hand under storedMenuId instead.
		navigationView.setSaveEnabled(false);

		// Shows the dashboard when no fragment is present in the content area yet.
		if (getCurrentFragment() == null) {
			LOG.debug("Adding fragment…");
			showFragment(new DashboardFragment(),
					false, false);
		} else {
			LOG.debug("Fragment already there…");
		}
	}

	/**
	 * Checks the item only when handleMenuItem reports a real screen; returning false leaves the
	 * more and support entries unchecked.
	 */
	@Override
	public boolean onNavigationItemSelected(final MenuItem menuItem) {
		if (handleMenuItem(menuItem.getItemId())) {
			menuItem.setChecked(true);
			return true;
		}

		return false;
	}

	/**
	 * Depth-first search that returns the first checked leaf id under item, or 0 when none is
	 * checked.
	 */
	private int findCheckedItemId(final MenuItem item) {
		if (item.getSubMenu() == null) {
			if (item.isChecked())
				return item.getItemId();
		} else {
			/**
			 * We are in a subMenu.
			 */
			for (int j = 0; j < item.getSubMenu().size(); j++) {
				final int itemId = findCheckedItemId(item.getSubMenu()
						.getItem(j));
				if (itemId != 0)
					return itemId;
			}
		}
		return 0;
	}

	/**
	 * Commits fragment into the content container. With addToBackStack it is added over the hidden
	 * current fragment and pushed under its class name; otherwise the whole stack is popped and
	 * the container's fragment is replaced. clearBackStack first pops one entry and silences the
	 * next back-stack callback. Animations run only when loading is idle and animation is enabled.
	 * commitAllowingStateLoss permits committing after state was saved, so the change may be lost
	 * on restore.
	 */
	private void showFragment(
			android.support.v4.app.Fragment fragment, boolean addToBackStack,
			boolean clearBackStack) {
		final String fragmentName = fragment.getClass().getName();
		long now = System.currentTimeMillis();
		// Ignores the same fragment being shown twice within one second.
		if (lastFragmentName != null && lastFragmentTime != 0
				&& now - lastFragmentTime < 1000
				&& TextUtils.equals(lastFragmentName, fragmentName))
			return;

		// Only committed fragments update the guard, so a blocked repeat does not extend the
		// window. For example, requests at 0, 800 and 1200 ms show at 0 and at 1200.
		lastFragmentTime = now;
		lastFragmentName = fragmentName;

		if (clearBackStack) {
			ignoreBackStackChange = true;
			getSupportFragmentManager().popBackStack();
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (!getLoadingView().isLoading() && animateFragments) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out,
					R.anim.fade_in, R.anim.fade_out);
		}

		if (addToBackStack) {
			BaseCalendarFragment backFragment = getCurrentFragment();
			transaction.add(R.id.content_start_fragment,
					fragment, fragment.getClass().getName());
			if (backFragment != null)
				transaction.hide(backFragment);
			transaction.addToBackStack(fragment.getClass().getName());
		} else {
			// Popping to entry 0 inclusive empties the stack, so the replacing fragment becomes
			// the new root.
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack(0,
						android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			transaction.replace(R.id.content_start_fragment,
					fragment);
		}
		transaction.commitAllowingStateLoss();

		// addToBackStack doubles as checkAlreadyChecked, so a pushed screen keeps whichever drawer
		// item is already checked.
		checkMenuItemFor(fragment, addToBackStack);
	}

	/**
	 * Posts the navigation to a Handler on the calling thread's looper, to run 250 ms later with
	 * all four arguments.
	 */
	public void launchFragmentDelayed(Class<? extends Fragment> fragmentClass,
			Bundle arguments, int requestCode, boolean forceNewInstance) {
		new Handler().postDelayed(new DeferredNavigation(this, fragmentClass,
				arguments, requestCode, forceNewInstance), 250);
	}

	/**
	 * Instantiates the class by name and writes requestCode into the caller's bundle itself. When
	 * baseCalendar is absent, it copies calendars from the current fragment: the base calendar
	 * always, and the top calendar only for a pushed screen over a non-dashboard fragment.
	 * forceNewInstance becomes showFragment's clearBackStack flag.
	 */
	private void showFragmentInternal(
			Class<? extends android.support.v4.app.Fragment> fragmentClass,
			Bundle arguments, int requestCode, boolean addToBackStack,
			boolean forceNewInstance) {

		final android.support.v4.app.Fragment fragment = Fragment
				.instantiate(this, fragmentClass.getName());

		arguments.putInt("requestCode", requestCode);

		if (!arguments.containsKey("baseCalendar")) {
			final BaseCalendarFragment backFragment = getCurrentFragment();
			AndroidCalendar top = null;
			boolean otherFragment = backFragment instanceof DashboardFragment;

			if (addToBackStack && !otherFragment)
				top = backFragment.getTopCalendar();

			BaseCalendarFragment.putCalendars(arguments,
					backFragment.getBaseCalendar(), top);
		}

		fragment.setArguments(arguments);

		showFragment(fragment, addToBackStack, forceNewInstance);
	}

	private void uncheckMenuItem(final MenuItem item) {
		if (item.getSubMenu() != null) {
			for (int j = 0; j < item.getSubMenu().size(); j++) {
				uncheckMenuItem(item.getSubMenu().getItem(j));
			}
		} else {
			item.setChecked(false);
		}
	}

	/**
	 * Losing the calendar abandons any request that was waiting for one.
	 */
	@Override
	public void onCalendarCleared() {
		clearPendingFragment();
	}

	private void setPendingFragment(
			Class<? extends android.support.v4.app.Fragment> fragmentClass,
			Bundle arguments, int requestCode, boolean addToBackStack) {
		this.pendingFragmentClass = fragmentClass;
		this.pendingArguments = arguments;
		this.pendingRequestCode = requestCode;
		this.pendingAddToBackStack = addToBackStack;
	}

	private void refreshFragment(final Fragment fragment) {
		if (!(fragment instanceof BaseCalendarFragment))
			return;

		((BaseCalendarFragment) fragment).updateActionBar();
	}

	/**
	 * Also sets CalendarView's static flag, so calendar views follow the same setting as fragment
	 * transitions.
	 */
	public void setAnimateFragments(boolean animate) {
		this.animateFragments = animate;
		CalendarView.animateVisibility = animate;
	}

	/**
	 * With checkAlreadyChecked, it returns early when any top-level item or first-level submenu
	 * item is checked, leaving the highlight as is. Otherwise it clears all checks and checks the
	 * entry mapped from the fragment's class. The dashboard and unmapped classes leave everything
	 * unchecked, and settings lights the icon instead of a menu item.
	 */
	private void checkMenuItemFor(final Fragment fragment,
			boolean checkAlreadyChecked) {
		if (checkAlreadyChecked) {
			for (int i = 0; i < navigationView.getMenu().size(); i++) {
				final MenuItem item = navigationView.getMenu().getItem(i);
				if (item.getSubMenu() != null) {
					for (int j = 0; j < item.getSubMenu().size(); j++) {
						if (item.getSubMenu().getItem(j).isChecked()) {
							return;
						}
					}
				} else if (item.isChecked())
					return;
			}
		}
		uncheckAllMenuItems();
		int itemId = 0;

		if (fragment instanceof DashboardFragment)
			return;

		// The two ExportFragment and the two TransferFragment classes come from different
		// packages, are distinct types, and each maps to its own entry.
		if (fragment instanceof InputFragment)
			itemId = R.id.list_item_navigation_import;
		else if (fragment instanceof ExportFragment)
			itemId = R.id.list_item_navigation_export;
		else if (fragment instanceof ChooseCalendarFragment)
			itemId = R.id.list_item_navigation_edit_calendars;
		else if (fragment instanceof SettingsFragment)
			itemId = R.id.list_item_navigation_settings;
		else if (fragment instanceof CalDavOverviewFragment)
			itemId = R.id.list_item_navigation_caldav;
		else if (fragment instanceof ImportFragment)
			itemId = R.id.list_item_navigation_planned_import;
		else if (fragment instanceof tk.beldavio.ical.schedule.ExportFragment)
			itemId = R.id.list_item_navigation_planned_export;
		else if (fragment instanceof ExtrasFragment)
			itemId = R.id.list_item_navigation_extras;
		else if (fragment instanceof tk.beldavio.ical.schedule.TransferFragment)
			itemId = R.id.list_item_navigation_planned_transfer;
		else if (fragment instanceof TransferFragment)
			itemId = R.id.list_item_navigation_transfer;

		if (itemId == 0)
			return;

		if (itemId == R.id.list_item_navigation_settings)
			setSettingsIconSelected(true);
		else
			navigationView.getMenu().findItem(itemId).setChecked(true);
	}

	/**
	 * Shorthand for startFragmentOrChooseCalendar with forceNewInstance false.
	 */
	public void startFragment(
			Class<? extends android.support.v4.app.Fragment> fragmentClass,
			Bundle arguments, int requestCode, boolean addToBackStack) {
		startFragmentOrChooseCalendar(fragmentClass, arguments, requestCode,
				addToBackStack, false);
	}

	/**
	 * With no base calendar, a target that implements InsertCallbacks, other than the chooser
	 * itself, is parked in the pending fields, and the calendar view's click handler is invoked to
	 * open the chooser. Otherwise it is shown at once.
	 */
	public void startFragmentOrChooseCalendar(
			Class<? extends android.support.v4.app.Fragment> fragmentClass,
			Bundle arguments, int requestCode, boolean addToBackStack,
			boolean forceNewInstance) {
		if (getBaseCalendar() == null
				&& InsertCallbacks.class
						.isAssignableFrom(fragmentClass)
				&& !ChooseCalendarFragment.class
						.isAssignableFrom(fragmentClass)) {
			setPendingFragment(fragmentClass, arguments, requestCode,
					addToBackStack);
			LOG.debug("Starting calendar chooser and pushing intent back.");
			getCalendarView().onClick(null);
		} else {
			showFragmentInternal(fragmentClass, arguments, requestCode,
					addToBackStack, forceNewInstance);
		}
	}

	/**
	 * Ignored while finishing. The pick becomes top, base and one-click calendar and the current
	 * fragment refreshes; only then is a parked request replayed with forceNewInstance false and
	 * cleared.
	 */
	@Override
	public void onCalendarSelected(AndroidCalendar calendar) {
		if (isFinishing())
			return;

		setTopCalendar(calendar);

		setBaseCalendar(calendar);

		calendarModel.setOneClickCalendar(calendar);
		updateCurrentFragment();

		if (pendingFragmentClass != null) {
			LOG.debug("Retaining pending intent.");
			showFragmentInternal(pendingFragmentClass, pendingArguments,
					pendingRequestCode, pendingAddToBackStack, false);
			clearPendingFragment();
		}

	}

	/**
	 * Rebinds the current fragment's calendars to fresh objects from the reloaded list, matched by
	 * id; a null or empty list only calls onDataLoaded. Ids missing from the list keep the old
	 * objects. For example, if top and base are both calendar 5, base is set to the new calendar 5
	 * that top resolved to.
	 */
	@Override
	public void onCalendarsLoaded(List<AndroidCalendar> calendars) {
		BaseCalendarFragment fragment = getCurrentFragment();
		if (fragment == null)
			return;

		if (calendars == null || calendars.isEmpty()) {
			fragment.onDataLoaded();
			return;
		}

		AndroidCalendar top = fragment.getTopCalendar();
		AndroidCalendar base = fragment.getBaseCalendar();
		// Reference comparison, so it records whether top and base are the very same object and
		// keeps them one instance after rebinding.
		boolean equalCalendars = top == base;

		if (top != null) {
			AndroidCalendar topCal = CalendarTools.findCalendarInList(
					top.getId(), calendars);
			if (topCal != null)
				fragment.setTopCalendar(topCal);
		}
		if (base != null) {
			if (equalCalendars)
				fragment.setBaseCalendar(fragment.getTopCalendar());
			else {
				AndroidCalendar baseCal = CalendarTools.findCalendarInList(
						base.getId(), calendars);

				if (baseCal != null)
					fragment.setBaseCalendar(baseCal);
			}
		}

	}

}
