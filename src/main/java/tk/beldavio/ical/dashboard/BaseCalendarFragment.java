/*
 * Base for the app's calendar screens. Each fragment carries a base calendar, an optional top
 * calendar, a request code and an in-schedule flag; onCreate reads them from saved state or
 * arguments, and onSaveInstanceState writes them back. The static helpers build those bundles.
 * Results go to the hosting StartActivity by calling its onActivityResult directly: returnResult
 * pops the back stack and forwards the caller's extras, while popBackStackAndReturn and navigateTo
 * pop first and then send only the calendars. Subclasses supply the action-bar title and subtitle,
 * which onResume applies, and may run a license check on the loading panel.
 */
package tk.beldavio.ical.dashboard;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;
import tk.beldavio.icalimportexport.R;

public abstract class BaseCalendarFragment extends Fragment {

	/**
	 * Writes the flag into the given bundle and returns that same bundle, so calls can be chained.
	 */
	public static Bundle putInSchedule(Bundle bundle, boolean inSchedule) {
		bundle.putBoolean("inSchedule", inSchedule);
		return bundle;
	}

	@Deprecated
	public static Bundle createArguments(AndroidCalendar selectedCalendar, boolean inSchedule) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("calendar", selectedCalendar);
		bundle.putBoolean("inSchedule", inSchedule);

		return bundle;
	}

	@Deprecated
	public static Bundle createArgumentsForCalendar(AndroidCalendar calendar) {
		return createArguments(calendar, false);
	}

	/**
	 * Starts from an empty bundle, so only the flag is set and onCreate leaves both calendars
	 * null.
	 */
	public static Bundle createScheduleArguments(boolean inSchedule) {
		Bundle bundle = new Bundle();
		putInSchedule(bundle, inSchedule);
		return bundle;
	}

	static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(BaseCalendarFragment.class);
	private static final String EXTRA_BASE_CALENDAR = "baseCalendar";
	/**
	 * Protected, so subclasses can use the key that onCreate reads; an absent entry gives request
	 * code 0.
	 */
	protected static final String EXTRA_REQUEST_CODE = "requestCode";
	private static final String EXTRA_TOP_CALENDAR = "topCalendar";
	private AndroidCalendar baseCalendar;
	private LoadingPanelView loadingPanel;
	private AndroidCalendar topCalendar;
	private int requestCode;

	private boolean inSchedule;

	/**
	 * Starts at -1, the value of Activity.RESULT_OK. finishWithResult(true) sets it to 0,
	 * RESULT_CANCELED. Both returnResult and deliverResult pass it on unchanged.
	 */
	private int resultCode = -1;

	/**
	 * Callers in this class pass getTopCalendar(), so a null top is saved as the base calendar.
	 */
	public static Bundle putCalendars(Bundle b, AndroidCalendar baseCalendar, AndroidCalendar topCalendar) {
		b.putSerializable(EXTRA_TOP_CALENDAR, topCalendar);
		putBaseCalendar(b, baseCalendar);
		return b;
	}

	public void setResultCode(int code) {
		resultCode = code;
	}

	public static Bundle putBaseCalendar(Bundle b, AndroidCalendar baseCalendar) {
		b.putSerializable(EXTRA_BASE_CALENDAR, baseCalendar);
		return b;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		log.debug("Fragment created: {}/{}", getClass().getName(), hashCode());
		// Saved state wins. Only when there is none is getArguments() used instead. If both are null, every
		// field keeps its default.
		Bundle b = savedInstanceState;
		if (b == null) {
			b = getArguments();
		}

		if (b != null) {
			// Base is set before top because setTopCalendar hands getTopCalendar() to the
			// activity, and that falls back to baseCalendar. With the order swapped, the activity
			// would get null whenever only a base calendar was stored.
			setBaseCalendar((AndroidCalendar) b.getSerializable(EXTRA_BASE_CALENDAR));
			setTopCalendar((AndroidCalendar) b.getSerializable(EXTRA_TOP_CALENDAR));
			// An absent request code gives 0, and an absent flag gives false.
			requestCode = b.getInt(EXTRA_REQUEST_CODE, 0);
			inSchedule = b.getBoolean("inSchedule");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Takes the filter and favorites items out of the menu passed in, before the superclass
		// call.
		int[] itemsToRemove = new int[] { R.id.menu_filter, R.id.menu_favorites_favorites };
		for (int itemToRemove : itemsToRemove) {
			menu.removeItem(itemToRemove);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log.debug("Fragment destroyed: {}/{}", getClass().getName(), hashCode());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Title and subtitle are applied again on every resume, not only the first time.
		updateActionBar();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Because top is saved through getTopCalendar(), a null top is stored as the base
		// calendar. After a restore, topCalendar is then no longer null.
		putInSchedule(outState, inSchedule);
		putCalendars(outState, getBaseCalendar(), getTopCalendar());
		outState.putInt(EXTRA_REQUEST_CODE, requestCode);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Keeps the current resultCode, which is -1 unless setResultCode changed it, and returns an
	 * empty result.
	 */
	public void navigateBack() {
		finishWithResult(false);

	}

	public void setBaseCalendar(AndroidCalendar baseCalendar) {
		log.debug("Setting basecalendar in [{}]: {}", getClass().getSimpleName(), describeCalendar(baseCalendar));
		this.baseCalendar = baseCalendar;
	}

	public AndroidCalendar getBaseCalendar() {
		// Logs both calendars, then returns the field with no fallback, unlike getTopCalendar.
		log.debug("Getting basecalendar in [{}]: t[{}], b[{}]", new Object[] { getClass().getSimpleName(), describeCalendar(topCalendar), describeCalendar(baseCalendar) });

		return baseCalendar;
	}

	public CalendarManager getController() {
		return getStartActivity().getLifecycleHelper();
	}

	public LoadingPanelView getLoadingPanel() {
		return loadingPanel;
	}

	public NavigationActivity getStartActivity() {
		// A plain cast of getActivity(), so it is null when the fragment is detached.
		return (NavigationActivity) getActivity();
	}

	public void finishWithResult(boolean cancelled) {
		if (cancelled) {
			// Only the cancelled case changes the code; otherwise whatever was last set is
			// reported.
			setResultCode(0);
		}
		returnResult(new Intent());
	}

	/**
	 * @return the topCalendar
	 */
	public AndroidCalendar getTopCalendar() {
		log.debug("Getting topcalendar in [{}]: t[{}], b[{}]", new Object[] { getClass().getSimpleName(), describeCalendar(topCalendar), describeCalendar(baseCalendar) });
		// Falls back to the base calendar when no top is set, so it returns null only when both
		// are null.
		if (topCalendar == null) {
			return baseCalendar;
		}
		else {
			return topCalendar;
		}
	}

	public boolean isInSchedule() {
		return inSchedule;
	}

	public boolean isUnavailable() {
		// True when FragmentContinueCheck for this fragment reports that it cannot continue.
		return !new app.task.FragmentContinueCheck(this).canContinue();
	}

	public void onDataLoaded() {

	}

	public void onRefresh() {
		log.debug("Refreshing: [{}]", getClass().getSimpleName());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.setBackgroundColor(Color.WHITE);

		view.setOnClickListener(new NoOpClickListener(this));

		// Layouts may name the panel either loadingpanel or loading. The first id found wins, and
		// the field stays null if neither exists.
		loadingPanel = (LoadingPanelView) view.findViewById(R.id.loadingpanel);
		if (loadingPanel == null) {
			loadingPanel = (LoadingPanelView) view.findViewById(R.id.loading);
		}

		// The license task runs only in subclasses that override hasLoadingPanel to return true.
		// It is given the panel found above.
		if (hasLoadingPanel()) {
			NavigationActivity startActivity = getStartActivity();
			LicenseDialogTask checkTask = new LicenseDialogTask(this, this, loadingPanel, startActivity);
			checkTask.execute();
		}
	}

	public void popBackStackAndReturn() {
		// Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the entry with id 0 and all
		// entries above it are popped. The pop is asynchronous, and the result is sent right after
		// it is scheduled.
		getFragmentManager().popBackStack(0, 1);

		deliverResult();
	}

	public void openFragment(Class<? extends Fragment> fragmentClass, Bundle bundle, int requestCode, boolean addToBackstack) {
		// Unlike startFragmentForResult, this goes through startFragmentOrChooseCalendar, passing
		// true as its last argument.
		getStartActivity().startFragmentOrChooseCalendar(fragmentClass, bundle, requestCode, addToBackstack, true);
	}

	protected void navigateTo(Class<? extends Fragment> fragmentName) {
		final String fragmentNameAsString = fragmentName.getName();
		boolean fragmentInBackstack = false;
		int backStackEntryCount = getFragmentManager().getBackStackEntryCount();
		// Scans from the top of the stack down for the nearest entry whose name equals the fully
		// qualified class name. Only entries added under that name can match.
		for (int index = backStackEntryCount - 1; index >= 0; index--) {
			String name = getFragmentManager().getBackStackEntryAt(index).getName();
			if (TextUtils.equals(fragmentNameAsString, name)) {
				fragmentInBackstack = true;
				break;
			}
		}

		if (fragmentInBackstack) {
			// Flag 0 pops only the entries above the match, leaving that fragment on top; with no
			// match the whole stack is cleared. Example: with names [Dashboard, Export, Schedule],
			// navigateTo(Dashboard) pops Schedule and Export.
			getFragmentManager().popBackStack(fragmentNameAsString, 0);
		}
		else {
			getFragmentManager().popBackStack(0, 1);
		}

		deliverResult();
	}

	public void setTopCalendar(AndroidCalendar fragmentTopCalendar) {
		log.debug("Setting topcalendar in [{}]: {}", getClass().getSimpleName(), describeCalendar(fragmentTopCalendar));
		topCalendar = fragmentTopCalendar;

		// instanceof is false for null, so this also skips the callback when getActivity() returns null.
		if (getActivity() instanceof NavigationActivity) {
			// Passes the effective top, so clearing the top calendar reports the base calendar to
			// the activity instead of null.
			getStartActivity().applyCalendar(getTopCalendar(), this);
		}
	}

	public void startFragmentForResult(Class<? extends Fragment> fragmentClass, Bundle args, int requestCode, boolean addToBackstack) {
		getStartActivity().startFragment(fragmentClass, args, requestCode, addToBackstack);
	}

	protected abstract String getSubtitle();

	protected abstract String getTitle();

	/**
	 * Defaults to false, so no license task runs unless a subclass overrides this.
	 */
	protected boolean hasLoadingPanel() {
		return false;
	}

	protected void onLicenseChecked(LicenseController.LICENSE license) {
	}

	public void returnResult(Intent intent) {
		// The activity is read before the pop, while this fragment is still attached.
		StartActivity activity = (StartActivity) getStartActivity();

		try {
			// popBackStackImmediate pops the topmost entry synchronously. If it throws, this
			// fragment is removed with commitAllowingStateLoss. A failure there is swallowed so
			// the result is still delivered.
			getFragmentManager().popBackStackImmediate();
		} catch (Exception e) {
			try {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(this);
				ft.commitAllowingStateLoss();
			} catch (Exception e1) {
			}
		}

		if (activity != null) {
			Bundle b;
			// Copies the caller's extras into a fresh bundle, then adds the resultFromFragment
			// marker and the calendars, and writes them back to the same intent. A caller extra
			// under a calendar key is overwritten.
			if (intent.getExtras() != null) {
				b = new Bundle(intent.getExtras());
			}
			else {
				b = new Bundle();
			}
			b.putBoolean("resultFromFragment", true);

			putCalendars(b, getBaseCalendar(), getTopCalendar());
			intent.putExtras(b);

			// Called directly on the activity with this fragment's stored request code and result
			// code.
			activity.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Carries only the calendars, without the resultFromFragment marker that returnResult adds.
	 */
	private Intent buildResultIntent() {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		putCalendars(b, getBaseCalendar(), getTopCalendar());
		intent.putExtras(b);
		return intent;
	}

	private void deliverResult() {
		// Delivery is skipped when the fragment has no activity.
		StartActivity activity = (StartActivity) getStartActivity();
		if (activity == null) {
			return;
		}
		activity.onActivityResult(requestCode, resultCode, buildResultIntent());
	}

	public void updateActionBar() {
		android.support.v7.app.AppCompatActivity activity = ((android.support.v7.app.AppCompatActivity) getActivity());

		// Relies on the cast to AppCompatActivity. A theme without an action bar gives null here,
		// and then nothing is set.
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getTitle());
			actionBar.setSubtitle(getSubtitle());
		}
	}

	private String describeCalendar(AndroidCalendar calendar) {
		// Builds a log text: null stays null, otherwise it is the display name and account name
		// joined by a space.
		if (calendar == null) {
			return null;
		}
		else {
			return calendar.getDisplayName() + " " + calendar.getAccountName();
		}
	}
}
