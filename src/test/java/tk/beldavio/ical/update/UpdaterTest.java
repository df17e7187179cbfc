/*
 * Checks that the start-up update check posts a notification only when the update server offers a
 * newer version. Each test publishes a version with UpdateServer and resets the app with
 * Planned.freshStart. The check then runs either through StartActivity or by calling Updater
 * directly. waitForCheck then waits for PreferenceStore to record a nonzero last-check time and
 * reads what was posted to the NotificationManager shadow.
 */
package tk.beldavio.ical.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.testing.Planned;
import tk.beldavio.ical.testing.UpdateServer;
import tk.beldavio.icalimportexport.R;

/**
 * The update check at the start asks the update server (its local stand-in) and shows the
 * update notification for a newer version only.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    /**
     * Polls at most 100 times, 50 ms apart (about 5 s), until the last-check time is nonzero, and
     * fails if it is still zero.
     */
    private static List<Notification> waitForCheck(Application app) throws InterruptedException {
        for (int i = 0; i < 100 && PreferenceStore.getInstance(app).getLastUpdateCheck() == 0; i++) {
            Thread.sleep(50);
        }
        assertNotEquals(0, PreferenceStore.getInstance(app).getLastUpdateCheck());
        // The timestamp may be stored before the notification is posted, so a short extra wait
        // lets the notification arrive before the list is read.
        Thread.sleep(200);
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void newerVersionOnTheServerShowsTheUpdateNotificationAtTheStart() throws Exception {
        // The test expects 225 to count as newer than the installed version, and 223 further down
        // to count as older.
        UpdateServer.publish("F", 225, "http://127.0.0.1/ical.apk");
        Application app = Planned.freshStart();
        // Only setting up the activity starts the check here; the second test calls Updater itself
        // instead.
        Robolectric.buildActivity(StartActivity.class).setup();

        List<Notification> notifications = waitForCheck(app);
        assertEquals(1, notifications.size());
        assertEquals(app.getString(R.string.update_title), notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The notification's tap target is the store page for this package, not the published APK
        // URL.
        assertEquals("market://details?id=" + app.getPackageName(),
            Shadows.shadowOf(notifications.get(0).contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void olderVersionOnTheServerShowsNoNotification() throws Exception {
        UpdateServer.publish("F", 223, "http://127.0.0.1/ical.apk");
        Application app = Planned.freshStart();

        Updater.checkForUpdates(app, PreferenceStore.getInstance(app));

        assertTrue(waitForCheck(app).isEmpty());
    }
}
