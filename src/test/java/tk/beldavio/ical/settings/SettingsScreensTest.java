/*
 * Runs the settings and encryption screens the way a user would. Each test opens StartActivity
 * through Screens.start with a calendar named "Home", moves between screens by tapping view ids
 * and waiting for fragments, and answers dialogs through Screens. It then checks both the stored
 * Preferences and what the views show. After every test the Screens helper is closed.
 */
package tk.beldavio.ical.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.ImportExportTest;
import tk.beldavio.ical.testing.Screens;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.crypto.EncryptionManager;
import tk.beldavio.icalimportexport.R;

/**
 * The settings screen stores each network timeout within its range, opens backup and
 * encryption, resets the time-zone mappings, deletes the tag-holder calendars, and the encryption
 * screen switches encryption on with a master password.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * The tag-holder calendar name. Two calendars with it are created so the count in the label
     * and the number deleted can be checked.
     */
    private static final String TAG_HOLDER = "iCalImportExportTagHolderCalendarDontUseDontDelete";

    @After
    public void close() {
        // JUnit runs this after every test, including failed ones, so Screens is closed whichever
        // assertion stopped a test.
        Screens.close();
    }

    /** Opens the timeout's dialog, enters the seconds and confirms; true when the dialog closed. */
    private static boolean enterTimeout(StartActivity activity, int field, String seconds) {
        Screens.tap(activity, field);
        ((EditText) Screens.dialog().findViewById(R.id.dialog_input_edittext)).setText(seconds);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // A rejected value keeps the dialog open, so no dialog after the positive press means the
        // value was accepted. dismissDialog then removes any dialog left open, so the next call
        // starts clean.
        boolean closed = Screens.dialog() == null;
        Screens.dismissDialog();
        return closed;
    }

    /**
     * Rejected values leave the connect timeout unchanged. Accepted seconds are stored as
     * milliseconds, so "20" becomes 20000, "150" becomes 150000 and "40" becomes 40000, and the
     * read field shows "150" back. Backup and encryption open from settings, and back returns
     * there.
     */
    @Test
    public void eachTimeoutIsStoredInItsOwnSettingWithinItsRange() {
        StartActivity activity = Screens.start("Home");
        Screens.tap(activity, R.id.fragment_dashboard_settings);
        Screens.waitFor(activity, SettingsFragment.class);
        Preferences settings = PreferenceStore.getInstance(activity);
        int connect = settings.getConnectTimeout();

        // Connect timeouts go from 10 to 100 seconds.
        assertFalse(enterTimeout(activity, R.id.fragment_settings_network_connect_timeout, "5"));
        // This value is larger than an int can hold and must be refused like the too-small 5.
        assertFalse(enterTimeout(activity, R.id.fragment_settings_network_connect_timeout, "99999999999"));
        assertEquals(connect, settings.getConnectTimeout());

        assertTrue(enterTimeout(activity, R.id.fragment_settings_network_connect_timeout, "20"));
        // 150 is accepted for the read timeout although it is above the connect range's 100, which
        // shows each timeout checks its own range.
        assertTrue(enterTimeout(activity, R.id.fragment_settings_network_read_timeout, "150"));
        assertTrue(enterTimeout(activity, R.id.fragment_settings_network_write_timeout, "40"));
        assertEquals(20000, settings.getConnectTimeout());
        assertEquals(150000, settings.getReadTimeout());
        assertEquals(40000, settings.getWriteTimeout());
        assertEquals("150", ((TextView) activity.findViewById(R.id.fragment_settings_network_read_timeout)).getText().toString());

        Screens.tap(activity, R.id.fragment_settings_backup_restore_button);
        assertTrue(Screens.waitFor(activity, BackupFragment.class).getView().findViewById(R.id.fragment_settings_backup_restore_backup).isShown());
        Screens.back(activity);
        Screens.waitFor(activity, SettingsFragment.class);
        Screens.tap(activity, R.id.fragment_settings_encryption_button);
        Screens.waitFor(activity, EncryptionFragment.class);
        Screens.back(activity);
        Screens.waitFor(activity, SettingsFragment.class);
    }

    /**
     * Resetting must remove every time-zone mapping and hide its own button. The delete label must
     * count the two tag-holder calendars, the result dialog must report 2 deleted, and only "Home"
     * may remain.
     */
    @Test
    public void resetClearsTheTimeZoneMappingsAndTheTagHolderCalendarsAreDeletedAfterTheirCount() {
        StartActivity activity = Screens.start("Home");
        Preferences settings = PreferenceStore.getInstance(activity);
        // One mapping gives the reset something to clear.
        settings.setTimezoneMapping("Custom/Zone", "Europe/Berlin");
        ImportExportTest.createCalendar(activity, TAG_HOLDER);
        ImportExportTest.createCalendar(activity, TAG_HOLDER);
        Screens.tap(activity, R.id.fragment_dashboard_settings);
        Screens.waitFor(activity, SettingsFragment.class);

        Screens.tap(activity, R.id.fragment_settings_reset_timezone_mappings);
        assertFalse(settings.hasTimezoneMappings());
        assertTrue(settings.getTimezoneMappingsMap().isEmpty());
        assertFalse(activity.findViewById(R.id.fragment_settings_reset_timezone_mappings).isShown());

        TextView delete = (TextView) activity.findViewById(R.id.fragment_settings_delete_tag_holder);
        // The label is the delete text followed by the tag-holder count in parentheses: two
        // calendars give " (2)".
        assertEquals(activity.getString(R.string.fragment_settings_delete_tag_holder_calendar) + " (2)", delete.getText().toString());
        Screens.tap(activity, R.id.fragment_settings_delete_tag_holder);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.fragment_settings_tag_holder_deleted, 2),
            ((TextView) Screens.dialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(delete.isShown());
        List<String> names = new ArrayList<>();
        for (AndroidCalendar calendar : CalendarTools.loadAllCalendars(activity)) {
            names.add(calendar.getName());
        }
        assertEquals(Arrays.asList("Home"), names);
    }

    /**
     * Entering the same master password twice and confirming must turn encryption on. The button
     * must then offer to disable it, and the reset option must appear.
     */
    @Test
    public void theEncryptionScreenSwitchesEncryptionOnWithAMasterPassword() {
        StartActivity activity = Screens.start("Home");
        Screens.tap(activity, R.id.fragment_dashboard_security);
        Screens.waitFor(activity, EncryptionFragment.class);
        TextView activate = (TextView) activity.findViewById(R.id.fragment_encryption_activate_deactivate);
        assertEquals(activity.getString(R.string.activity_start_encryption_enable), activate.getText().toString());

        Screens.tap(activity, R.id.fragment_encryption_activate_deactivate);
        ((EditText) Screens.dialog().findViewById(R.id.view_password_password1)).setText("s3cret pass");
        ((EditText) Screens.dialog().findViewById(R.id.view_password_password2)).setText("s3cret pass");
        Screens.press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(EncryptionManager.getInstance(activity).isEnabled());
        assertEquals(activity.getString(R.string.activity_start_encryption_disable), activate.getText().toString());
        assertTrue(activity.findViewById(R.id.fragment_encryption_reset).isShown());
    }
}
