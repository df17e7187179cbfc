/*
 * Captures a fragment class, its arguments, a container id and a back-stack flag, so a fragment
 * switch on the navigation activity can run later as a Runnable. run replays them into
 * startFragment.
 */
package tk.beldavio.ical;

import android.os.Bundle;

class DeferredNavigation implements Runnable {

	final NavigationActivity activity;
	final Class fragmentClass;
	final Bundle arguments;
	final int containerId;
	final boolean addToBackStack;

	DeferredNavigation(final NavigationActivity activity, final Class fragmentClass,
					   final Bundle arguments, final int containerId, final boolean addToBackStack) {

		this.activity = activity;
		this.fragmentClass = fragmentClass;
		this.arguments = arguments;
		this.containerId = containerId;
		this.addToBackStack = addToBackStack;
	}

	@Override
	public void run() {
		activity.startFragment(this.fragmentClass, this.arguments, this.containerId,
				this.addToBackStack);
	}

}
