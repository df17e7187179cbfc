/*
 * Background check for a newer app version, run at most once per two-day interval when enabled; on
 * a newer version it asks Updater to post a notification.
 */
package tk.beldavio.ical.update;

import android.content.Context;

import tk.beldavio.ical.model.Preferences;

/**
 * 
 * Checks for updates
 * 
 */
class UpdateCheckThread extends Thread {

	final Preferences preferences;
	final Context context;

	UpdateCheckThread(final Preferences preferences, final Context context) {
		this.preferences = preferences;
		this.context = context;
	}

	@Override
	public void run() {
		try {
			// The interval is 1000 * 60 * 60 * 24 * 2 = 172,800,000 ms, that is two days since the
			// last saved check.
			if (this.preferences.isUpdateCheckEnabled()
					&& (System.currentTimeMillis() - this.preferences.getLastUpdateCheck()) >= 1000L * 60 * 60 * 24 * 2) {
				UpdateInfo info = Updater.fetchUpdateInfo(this.context);
				if (info == null) {
					// The check time is not saved on failure, so the next start retries right
					// away.
					Updater.LOG.error("Update checking failed.");
					return;
				}

				// save last update check.
				this.preferences.setLastUpdateCheckNow();

				// notify if the offered version is newer than this build (224)
				if (224 < info.getAppVersion()) {
					// Notification errors are caught here so the already saved check time stands
					// and the outer handler is not reached.
					try {
						Updater.showUpdateNotification(this.context, info);
					} catch (Exception e) {
						Updater.LOG.error("Update notification could not be created.");
					}
				}
			}
		} catch (Exception e) {
			// Any other exception, including from fetching, is logged and ends the thread.
			Updater.LOG.error("Update checking failed…", e);
		}
	}
}
