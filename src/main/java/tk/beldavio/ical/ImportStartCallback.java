/*
 * Opens the import screen once loading completes. It passes the activity's current base calendar
 * and the inverse of allowOverwrite into InputFragment arguments, and starts that fragment with
 * request code 123, not pushed on the back stack.
 */
package tk.beldavio.ical;

import tk.beldavio.ical.dashboard.InputFragment;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;

class ImportStartCallback implements StartActivity.LoadCompletion {
	final StartActivity activity;
	final boolean allowOverwrite;
	final BasicInputAdapter adapter;

	ImportStartCallback(StartActivity activity,
			boolean allowOverwrite,
			BasicInputAdapter adapter) {
		this.activity = activity;
		this.allowOverwrite = allowOverwrite;
		this.adapter = adapter;
	}

	@Override
	public void onFinished() {
		activity.startFragment(InputFragment.class,
				InputFragment.createArguments(true,
						activity.getBaseCalendar(), !allowOverwrite,
						adapter, true),
				123, false);
	}
}
