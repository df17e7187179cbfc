/*
 * Checks an update server and notifies about newer versions. checkForUpdates starts
 * UpdateCheckThread, which calls fetchUpdateInfo and, if the offered version is newer,
 * showUpdateNotification; tapping the notification opens the URI that getUpdateUri chooses from
 * the app type and the server's data.
 */
package tk.beldavio.ical.update;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import tk.beldavio.android.deprecatedutils.storage.StorageException;
import tk.beldavio.ical.licensing.AppType;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.notify.NotificationHelper;
import tk.beldavio.ical.notify.NotificationIds;
import tk.beldavio.ical.notify.channel.groups.GeneralChannels;
import tk.beldavio.ical.storage.RestStorageHolder;
import tk.beldavio.icalimportexport.R;

public class Updater {

	static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.updater.Updater");

	static UpdateInfo fetchUpdateInfo(final Context context) throws StorageException {

		// The path ends with the first letter of the app type's enum name, so each type asks for
		// its own update info. The setting "updateServerUrl" replaces the server's base address.
		String base = PreferenceStore.getInstance(context).getPreferences().getString("updateServerUrl",
				"https://www.updates.example/api/ical/update/");
		// Example: a type named FREE appends "F" to the base address.
		String target = base + AppType.getType(context).name().substring(0, 1);
		// The result may be null, which UpdateCheckThread treats as a failed check.
		UpdateInfo result = RestStorageHolder.getInstance().getEntity(Uri.parse(target), UpdateInfo.class, false);
		return result;
	}

	static void showUpdateNotification(final Context context, final UpdateInfo info) {

		// Only side effect: notification with update uri.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW,
				getUpdateUri(context, info)), PendingIntent.FLAG_UPDATE_CURRENT);

		String text = context.getString(R.string.update_message);

		NotificationCompat.Builder builder = NotificationHelper.getBuilder(context, GeneralChannels.updateChannel,
				context.getString(R.string.update_title), text);

		// Auto-cancel removes the notification once it is tapped.
		builder.setAutoCancel(true);
		builder.setContentIntent(pendingIntent);

		Notification notification = builder.build();

		NotificationHelper.notify(context, NotificationIds.tertiaryNotificationId(), notification);
	}

	public static void checkForUpdates(final Context context, final Preferences preferences) {
		// Runs on a new thread so the network request stays off the caller's thread.
		new UpdateCheckThread(preferences, context).start();
	}

	private static Uri getUpdateUri(Context context, UpdateInfo info) {

		if (isFreeOrPremium(context)) {
			if (info.hasForcedUrl()) {
				return Uri.parse(info.getForcedUrl());
			} else {
				return Uri.parse("market://details?id=" + context.getPackageName());
			}
		} else {
			return Uri.parse(info.getDownloadUrl());
		}
	}

	private static boolean isFreeOrPremium(Context context) {
		AppType.TYPE type = AppType.getType(context);
		return type == AppType.TYPE.FREE || type == AppType.TYPE.PREMIUM;
	}
}
