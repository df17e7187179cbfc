/*
 * After calendars load, dispatches the launch intent held by the LicenseCheckTask that created
 * this callback.
 */
package tk.beldavio.ical;

class StartRetryCallback implements StartActivity.LoadCompletion {
	final LicenseCheckTask outer;

	StartRetryCallback(LicenseCheckTask outer) {
		this.outer = outer;
	}

	@Override
	public void onFinished() {
		outer.activity4.dispatchLaunchAction(outer.intent);
	}
}
