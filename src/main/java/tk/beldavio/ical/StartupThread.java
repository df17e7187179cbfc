/*
 * Runs on its own thread and calls tearDown(true) on an existing CalendarManager instance. If none
 * exists, it does nothing.
 */
package tk.beldavio.ical;

import tk.beldavio.ical.tools.lifecycle.CalendarManager;

class StartupThread extends Thread {

	final ICalApplication application;

	StartupThread(final ICalApplication application) {
		this.application = application;
	}

	@Override
	public void run() {
		final CalendarManager lifecycleHelper = CalendarManager.getExistingInstance();
		if (lifecycleHelper != null) {
			lifecycleHelper.tearDown(true);
		}
	}
}
