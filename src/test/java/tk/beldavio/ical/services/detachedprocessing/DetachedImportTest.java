/*
 * Drives one import through the detached path. The insert starts on InsertFragment and the
 * activity is paused; the test then takes the service intent that pause left and runs
 * DetachedProcessorService with it. It polls until that run's transmitter disappears, checks the
 * notification's finished text, then resumes the activity and checks the result.
 */
package tk.beldavio.ical.services.detachedprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.dashboard.DashboardFragment;
import tk.beldavio.ical.dashboard.InsertFragment;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.processor.ImportExportTest;
import tk.beldavio.ical.testing.Screens;
import tk.beldavio.ical.testing.StartExample;
import tk.beldavio.icalimportexport.R;

/**
 * An import detached into DetachedProcessorService while its screen is away reports its
 * progress in a notification, and its result to the screen once that re-attaches.
 */
@RunWith(RobolectricTestRunner.class)
public class DetachedImportTest {

    @Test
    public void detachedImportReportsProgressAndItsResultToTheScreenThatReattaches() throws Exception {
        // Sets up the test host before the application and calendar provider are used.
        StartExample.setUpHost();
        Context context = RuntimeEnvironment.getApplication();
        // The disclaimer is accepted and a base calendar chosen so the start screen goes straight
        // to the dashboard.
        PreferenceStore.getInstance(context).acceptDisclaimer();
        PreferenceStore.getInstance(context).setCalendarId(ImportExportTest.createCalendar(context, "Home").getId());
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();
        Screens.waitFor(activity, DashboardFragment.class);
        activity.startFragment(InsertFragment.class,
            InsertFragment.createArguments(Screens.icsFile("detached", "Dentist", "Concert"), activity.getBaseCalendar(),
                false, false, false), 0, true);
        Screens.waitFor(activity, InsertFragment.class);
        Screens.tap(activity, R.id.fragment_insert_startinserting);
        // Closes the dialog the start tap leaves open, so the next step finds none.
        Screens.dismissDialog();

        // the user leaves the screen; the host runs the service the screen asked for
        controller.pause();
        // The paused screen has asked for the service, and getNextStartedService returns that
        // intent. Building the service from it runs the same work, and startCommand passes flags 0
        // and start id 1.
        Intent service = Shadows.shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(DetachedProcessorService.class, service).create().startCommand(0, 1);
        // A transmitter is registered under the intent's "ID" extra while the work runs. Polling
        // every 20 ms until it is gone waits for the work to end.
        while (DetachedProcessorService.getTransmitter(service.getLongExtra("ID", 0)) != null) {
            Thread.sleep(20);
        }
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification is the progress one, and its text must read as finished.
        Notification progress = Shadows.shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.deferred_notification_text_finished),
            progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        controller.resume();
        // Settling lets the resumed screen take the result. The success dialog then shows, the
        // notification is gone, and both events are in the provider.
        Screens.settle();
        assertTrue(StartExample.visibleTexts(Screens.dialog().getWindow().getDecorView())
            .contains(activity.getString(R.string.dialog_import_success_title)));
        assertTrue(Shadows.shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(2, activity.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null).getCount());
    }
}
