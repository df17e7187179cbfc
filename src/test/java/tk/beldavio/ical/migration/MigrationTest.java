/*
 * Replays the hand-over from an older app: one planned import is exported with the settings, the
 * export is decrypted into files/data.bak, and the schedule is then deleted. StartActivity is
 * started next and the migration screens are driven through the Screens helper. The export must
 * come before the delete, so that the backup holds the schedule while the database does not. At
 * the end the planned import must be back with its calendar, and data.bak must be gone.
 */
package tk.beldavio.ical.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.testing.Planned;
import tk.beldavio.ical.testing.Screens;
import tk.beldavio.ical.tools.crypto.CipherStreams;
import tk.beldavio.ical.tools.settings.SettingsTransfer;
import tk.beldavio.icalimportexport.R;

/**
 * The settings the older app handed over (files/data.bak) are migrated in at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /**
     * Polls up to 20 times, half a second apart, settling the UI before each check, for about ten
     * seconds in all. It returns null if no dialog appears, so the caller fails at its next call.
     */
    private static AlertDialog waitForDialog() throws InterruptedException {
        Screens.settle();
        for (int i = 0; i < 20 && Screens.dialog() == null; i++) {
            Thread.sleep(500);
            Screens.settle();
        }
        return Screens.dialog();
    }

    @Test
    public void dataBakFromTheSettingsExportIsMigratedInAtTheNextStart() throws Exception {
        // The Application's files dir holds both old.ics and data.bak.
        Application app = Planned.freshStart();
        Schedule schedule = Planned.newSchedule(Schedule.TYPE.IMPORT, Planned.createCalendar("Old"),
            Planned.fileAdapter(new File(app.getFilesDir(), "old.ics")));
        // the older app's part: its settings export, decrypted as the migration stores it
        ByteArrayOutputStream export = new ByteArrayOutputStream();
        // "pw" encrypts the export and the same password is given to decryptStream below;
        // EnumSet.allOf puts schedules of every type into it.
        SettingsTransfer.exportSettings(app, export, "pw", new SettingsTransfer.TransferStats(), true, true,
            EnumSet.allOf(Schedule.TYPE.class));
        InputStream plain = CipherStreams.decryptStream("pw", new ByteArrayInputStream(export.toByteArray()));
        File dataBak = new File(app.getFilesDir(), "data.bak");
        // data.bak holds the decrypted text, which parseJson reads below.
        IoUtils.copy(plain, new FileOutputStream(dataBak), 1024, true);
        // After this delete the schedule exists only inside data.bak, so a schedule found at the
        // end can only have come from the migration.
        Database.getInstance(app).delete(schedule.getId());

        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class,
            new Intent(Intent.ACTION_MAIN)).setup();
        StartActivity activity = controller.get();
        Screens.waitFor(activity, MigrationContainerFragment.class);
        // The expected settings count is the length of the preferences object read from data.bak
        // itself, so the test holds whatever number of settings the export contains.
        int settings = MigrationContainerFragment.parseJson(new BufferedReader(new FileReader(dataBak)))
            .getJSONObject("preferences").length();
        assertEquals(activity.getString(R.string.fragment_migration_get_data_overview, 0, settings, 0, 1),
            ((TextView) activity.findViewById(R.id.fragment_migration_get_data_overview)).getText().toString());
        Screens.tap(activity, R.id.fragment_workflowguide_right);
        Screens.tap(activity, R.id.fragment_migration_import_data_button);
        // back from uninstalling the older app, the import asks for each planned operation's calendar
        controller.pause().resume();
        // Each dialog is awaited on its own, because the second appears only after the first has
        // been answered.
        waitForDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitForDialog().dismiss();
        Screens.settle();

        List<Schedule> migrated = Database.getInstance(app).getSchedules(Schedule.TYPE.IMPORT);
        // One import schedule with the old calendar id shows that the migration restored it
        // together with its calendar.
        assertEquals(1, migrated.size());
        assertEquals(schedule.getCalendarId(), migrated.get(0).getCalendarId());
        // The backup file is removed once its data has been imported.
        assertFalse(dataBak.exists());
    }
}
