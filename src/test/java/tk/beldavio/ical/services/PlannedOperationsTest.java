/*
 * Checks that saved schedules run in the background through the job scheduler shadow. Each test
 * builds calendars, ICS files and a Schedule with the Planned helpers and starts or fires a job.
 * It then drains the queue with Jobs.runAll and inspects the result: event counts, the latest Job
 * row in the Database, posted notifications, or the pending JobInfo. Most tests first mark premium
 * as purchased, because the unpaid test shows that a run is refused without it.
 */
package tk.beldavio.ical.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tk.beldavio.ical.testing.Planned.countEvents;
import static tk.beldavio.ical.testing.Planned.createCalendar;
import static tk.beldavio.ical.testing.Planned.fileAdapter;
import static tk.beldavio.ical.testing.Planned.idle;
import static tk.beldavio.ical.testing.Planned.insertEvent;
import static tk.beldavio.ical.testing.Planned.newSchedule;
import static tk.beldavio.ical.testing.Planned.writeIcs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import tk.beldavio.ical.Constants;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.licensing.standin.Store;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.schedule.FinishImportFragment;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.sync.SyncerReportActivity;
import tk.beldavio.ical.testing.Apache;
import tk.beldavio.ical.testing.Jobs;
import tk.beldavio.ical.testing.Planned;
import tk.beldavio.ical.testing.StartExample;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.crypto.EncryptionManager;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.icalimportexport.R;

/**
 * Planned imports, exports and transfers in the background.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class PlannedOperationsTest {

    /**
     * Application from the fresh start; tests take files, strings and system services from it and
     * pass it to Database.getInstance.
     */
    private Application app;

    @Before
    public void setUp() {
        // Runs before each test, so every test begins from whatever Planned.freshStart sets up
        // rather than from the previous test's application.
        app = Planned.freshStart();
    }

    /**
     * Goes through the screen path. Saving on FinishImportFragment must leave exactly one IMPORT
     * schedule, and firing that schedule's job must import both events and record SUCCESS.
     */
    @Test
    public void plannedImportSavedOnTheScheduleScreenRunsWhenItsJobFires() throws Exception {
        Store.setPremiumPurchased(true);
        AndroidCalendar calendar = createCalendar("Target");
        // Two UIDs give a file of two events, which is why the count checked at the end is 2.
        File ics = writeIcs("planned.ics", "uid-1", "uid-2");

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        activity.setBaseCalendar(calendar);
        activity.startFragment(FinishImportFragment.class, FinishImportFragment.createArguments(calendar, fileAdapter(ics)), 0, true);
        idle();
        activity.findViewById(R.id.fragment_finish_import_schedule_save_button).performClick();
        idle();
        // the tag dialog: save without a tag
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        List<Schedule> schedules = Database.getInstance(app).getSchedules(Schedule.TYPE.IMPORT);
        assertEquals(1, schedules.size());
        long id = schedules.get(0).getId();
        // Draining before the fire clears whatever the save queued, so only the schedule's own job
        // runs next. Job ids are the schedule id narrowed to int, as in the back-off and boot
        // tests.
        Jobs.runAll();
        Jobs.fire((int) id);
        // Draining again after the fire lets the import finish before events and job status are
        // read.
        Jobs.runAll();

        assertEquals(2, countEvents(calendar));
        // getLatestJob returns the most recent Job row recorded for that schedule id.
        assertEquals(Job.STATUS.SUCCESS, Database.getInstance(app).getLatestJob(id).getStatus());
    }

    /**
     * An event inserted into the source calendar must appear in the exported file with both its
     * SUMMARY and its UID line.
     */
    @Test
    public void plannedExportWritesItsFile() throws Exception {
        Store.setPremiumPurchased(true);
        AndroidCalendar calendar = createCalendar("Source");
        insertEvent(calendar, "exported-1", "Dentist");
        File target = new File(app.getFilesDir(), "export.ics");
        Schedule schedule = newSchedule(Schedule.TYPE.EXPORT, calendar, fileAdapter(target));

        // whoFromSchedule turns the schedule into what startJob takes, and runAll drains the job
        // before the file is read.
        JobService.startJob("test", app, JobService.whoFromSchedule(schedule));
        Jobs.runAll();

        String written = new String(Files.readAllBytes(target.toPath()), "UTF-8");
        // The whole written text is the failure message, so a failed assertion shows what was
        // actually exported.
        assertTrue(written, written.contains("SUMMARY:Dentist") && written.contains("UID:exported-1"));
    }

    /**
     * A transfer copies rather than moves: the destination gains the one event and the source
     * still has it.
     */
    @Test
    public void plannedTransferCopiesTheEvents() throws Exception {
        Store.setPremiumPurchased(true);
        AndroidCalendar source = createCalendar("Source");
        AndroidCalendar destination = createCalendar("Destination");
        insertEvent(source, "moved-1", "Meeting");
        // A transfer has no file adapter. The destination id is set after creation, so the
        // schedule is saved again to store it.
        Schedule schedule = newSchedule(Schedule.TYPE.TRANSFER, source, null);
        schedule.setDestinationCalendarId(destination.getId());
        Database.getInstance(app).save(schedule);

        JobService.startJob("test", app, JobService.whoFromSchedule(schedule));
        Jobs.runAll();

        assertEquals(1, countEvents(destination));
        assertEquals(1, countEvents(source));
    }

    /**
     * Without premium the run records the license_required string as its exception and imports
     * nothing. After the purchase the same schedule succeeds and imports its one event, so the
     * licence is checked at every run.
     */
    @Test
    public void unpaidPlannedRunIsRefusedWithTheLicenceError() throws Exception {
        AndroidCalendar calendar = createCalendar("Target");
        Schedule schedule = newSchedule(Schedule.TYPE.IMPORT, calendar, fileAdapter(writeIcs("licensed.ics", "uid-1")));

        JobService.startJob("test", app, JobService.whoFromSchedule(schedule));
        Jobs.runAll();
        assertEquals(app.getString(R.string.license_required),
            Database.getInstance(app).getLatestJob(schedule.getId()).getExceptionString());
        assertEquals(0, countEvents(calendar));

        Store.setPremiumPurchased(true);
        JobService.startJob("test", app, JobService.whoFromSchedule(schedule));
        Jobs.runAll();
        assertEquals(Job.STATUS.SUCCESS, Database.getInstance(app).getLatestJob(schedule.getId()).getStatus());
        assertEquals(1, countEvents(calendar));
    }

    /**
     * A missing source file makes the run fail with exactly one notification. Its content intent
     * must open SyncerReportActivity, and that screen must show the file-not-found error.
     */
    @Test
    public void failingRunPostsTheNotificationThatOpensTheReport() throws Exception {
        Store.setPremiumPurchased(true);
        Schedule schedule = newSchedule(Schedule.TYPE.IMPORT, createCalendar("Target"),
            fileAdapter(new File(app.getFilesDir(), "missing.ics")));

        JobService.startJob("test", app, JobService.whoFromSchedule(schedule));
        Jobs.runAll();

        List<Notification> notifications = Shadows.shadowOf(
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        // The shadow returns the Intent saved inside the PendingIntent. The report activity is
        // built with that exact intent, so the screen checked is the one the notification opens.
        Intent report = Shadows.shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(SyncerReportActivity.class.getName(), report.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(SyncerReportActivity.class, report).setup().get();
        idle();
        assertTrue(StartExample.visibleTexts(activity.getWindow().getDecorView()).toString()
            .contains(app.getString(R.string.error_file_or_folder_not_found)));
    }

    /**
     * Encryption is switched on and its key account is then removed, so the schedule cannot be
     * decrypted. Running RunningMuini for it must still leave one notification, and that
     * notification must not stay attached to the foreground service.
     */
    @Test
    public void undecryptableScheduleKeepsItsFailureNotificationWhenTheServiceStops() throws Exception {
        Store.setPremiumPurchased(true);
        Schedule schedule = newSchedule(Schedule.TYPE.IMPORT, createCalendar("Target"), fileAdapter(writeIcs("locked.ics", "uid-1")));
        try {
            EncryptionManager.getInstance(app).enableEncryption(app, "abc123");
            // the key is gone, as after a restore on another device
            AccountManager.get(app).removeAccountExplicitly(new Account("Settings", Constants.localPackageName));
            // Reloading makes the EncryptionManager work from the settings as they are now, with
            // the key account gone.
            EncryptionManager.getInstance(app).loadSettings(app);

            RunningMuini service = Robolectric.buildIntentService(RunningMuini.class,
                new Intent(app, RunningMuini.class).putExtra("schedule", schedule.getId())).create().handleIntent().get();

            assertEquals(1, Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
            // the system removes a notification still attached to the service when the service stops
            assertFalse(Shadows.shadowOf(service).isLastForegroundNotificationAttached());
        } finally {
            // the next test's application reads the settings before its fresh start drops them
            ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
            // Both singletons are cleared so the next test does not reuse state that was loaded
            // while encryption was on.
            ReflectionHelpers.setStaticField(EncryptionManager.class, "instance", null);
        }
    }

    /**
     * With no active network the run is deferred: no Job row is written and a job with id 1000
     * waits. Restoring the network and firing 1000 must import the event and leave no job 1000
     * pending.
     */
    @Test
    public void runWithoutTheNetworkWaitsForConnectivityAndRunsWhenItReturns() throws Exception {
        Store.setPremiumPurchased(true);
        AndroidCalendar calendar = createCalendar("Target");
        // try-with-resources closes the Apache helper when the test ends, even if an assertion
        // fails.
        try (Apache apache = new Apache("webuser", "pa55")) {
            // a network source: a file source is set to need no network when its schedule is loaded
            Files.copy(writeIcs("wait.ics", "uid-1").toPath(), apache.file("dav/wait.ics").toPath());
            Schedule schedule = newSchedule(Schedule.TYPE.IMPORT, calendar, new CredentialInputAdapter(
                new Resource(Uri.parse(apache.url("dav/wait.ics"))), "webuser", "pa55", CredentialInputAdapter.TYPE.WEB));
            // Requiring a network of any type makes this run depend on connectivity, which the
            // test then takes away.
            schedule.setNetworkType(NetworkTypeWidget.NETWORK_TYPE.ALL);
            Database.getInstance(app).save(schedule);
            ShadowConnectivityManager connectivity = Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
            // The current network is saved before it is cleared, so the same object can be
            // restored later.
            NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            connectivity.setActiveNetworkInfo(null);

            JobService.startJob("test", app, JobService.whoFromSchedule(schedule));
            Jobs.runAll();
            // No Job row at all means the run was put off, not started and failed.
            assertNull(Database.getInstance(app).getLatestJob(schedule.getId()));

            connectivity.setActiveNetworkInfo(network);
            Jobs.fire(1000);
            Jobs.runAll();
            assertEquals(1, countEvents(calendar));
            assertNull("no longer waiting", Jobs.scheduler().getPendingJob(1000));
        }
    }

    @Test
    public void connectionFailureBacksOffInsteadOfFailing() throws Exception {
        Store.setPremiumPurchased(true);
        // Binding port 0 takes a free port, and closing it at once leaves that port with no
        // listener, so the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Schedule schedule = newSchedule(Schedule.TYPE.IMPORT, createCalendar("Target"),
            CredentialInputAdapter.fromUri(Uri.parse("http://127.0.0.1:" + closed.getLocalPort() + "/down.ics")));
        schedule.setNetworkType(NetworkTypeWidget.NETWORK_TYPE.ALL);
        Database.getInstance(app).save(schedule);

        JobService.startJob("test", app, JobService.whoFromSchedule(schedule));
        Jobs.runAll();

        // A refused connection writes no Job row; the run is rescheduled instead of being marked
        // failed.
        assertNull(Database.getInstance(app).getLatestJob(schedule.getId()));
        JobInfo retry = Jobs.scheduler().getPendingJob((int) schedule.getId());
        // The retry stays under the schedule's id and carries back-off count 1 for a first retry.
        // The check accepts any delay above 50000 ms and up to 60000 ms.
        assertEquals(1, retry.getExtras().getInt("jobserviceBackoffCount"));
        assertTrue(retry.getMinLatencyMillis() > 50000 && retry.getMinLatencyMillis() <= 60000);
    }

    /**
     * The boot broadcast must schedule a pending job under the schedule's id whose service is
     * PlannedOperationJobReceiver. Premium is not needed for this.
     */
    @Test
    public void bootReschedulesThePlannedJobs() throws Exception {
        Schedule schedule = newSchedule(Schedule.TYPE.IMPORT, createCalendar("Target"), fileAdapter(writeIcs("boot.ics", "uid-1")));
        // Creating the schedule alone leaves nothing pending, so the job found afterwards can only
        // come from the boot handling.
        assertNull(Jobs.scheduler().getPendingJob((int) schedule.getId()));

        // the system hands BOOT_COMPLETED to the receiver the manifest declares
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The first receiver the package manager resolves for BOOT_COMPLETED is created by
        // reflection and called directly with the boot intent.
        String receiver = app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(app, boot);
        Jobs.runAll();

        JobInfo job = Jobs.scheduler().getPendingJob((int) schedule.getId());
        assertEquals(PlannedOperationJobReceiver.class.getName(), job.getService().getClassName());
    }

    /**
     * Start-all, confirmed with the dialog's neutral button, must start both planned schedules,
     * each gaining a Job row. It must also request exactly one sync for the sync account on the
     * calendar authority.
     */
    @Test
    public void startAllOnTheDashboardStartsEveryPlannedOperationAndSync() throws Exception {
        Store.setPremiumPurchased(true);
        AndroidCalendar calendar = createCalendar("Target");
        Schedule imports = newSchedule(Schedule.TYPE.IMPORT, calendar, fileAdapter(writeIcs("all.ics", "uid-1")));
        Schedule exports = newSchedule(Schedule.TYPE.EXPORT, calendar, fileAdapter(new File(app.getFilesDir(), "all-out.ics")));
        // This account is the sync target whose sync requests are counted at the end.
        Account account = new AccountHelper(app).createAccount("127.0.0.1", "user", "secret", new Bundle());

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.fragment_dashboard_start_all).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Jobs.runAll();

        assertNotNull(Database.getInstance(app).getLatestJob(imports.getId()));
        assertNotNull(Database.getInstance(app).getLatestJob(exports.getId()));
        // syncRequests counts the sync requests made for this account and authority.
        assertEquals(1, ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY).syncRequests);
    }
}
