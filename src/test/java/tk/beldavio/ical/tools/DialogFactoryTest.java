/*
 * Exercises DialogFactory's dialogs in a bare Robolectric activity by showing each one, driving
 * its buttons and fields, and checking what reaches the callbacks. Each callback appends a string
 * to the shared calls list, so one assertion on that list shows both which callbacks fired and in
 * what order. The helpers show() and click() idle the main looper after each step, because showing
 * a dialog and handling a click are posted to it. Without idling, getLatestDialog could return an
 * older dialog and the listeners would not have run yet. The error-report test also polls with
 * sleeps for the mail Intent, which has not started after one idle.
 */
package tk.beldavio.ical.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipInputStream;

import com.google.common.io.ByteStreams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import tk.beldavio.ical.FileContentProvider;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.icalimportexport.R;

@RunWith(RobolectricTestRunner.class)
public class DialogFactoryTest {

    private AppCompatActivity activity;
    /**
     * JUnit 4 makes a new instance for each test method, so this list starts empty in every test,
     * which the isEmpty assertions rely on.
     */
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so dialogs have a live
        // window to attach to.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * The cast assumes every dialog under test is a support AlertDialog; the latest one is only
     * right after the idle has run the pending show.
     */
    private static AlertDialog shown() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Idling after the click lets the listener run and the dialog dismiss before the caller
     * asserts.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each record is the name followed by the button code; for example, recorder("retry") clicked
     * on the neutral button adds "retry-3", since BUTTON_NEUTRAL is -3.
     */
    private DialogInterface.OnClickListener recorder(final String name) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                calls.add(name + which);
            }
        };
    }

    /**
     * A confirmed input is recorded as "input:" plus the text, and a cancel as "cancel", so both
     * outcomes can be checked in one list.
     */
    private DialogFactory.InputCallback inputRecorder() {
        return new DialogFactory.InputCallback() {
            @Override
            public void onInput(String file) {
                calls.add("input:" + file);
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }
        };
    }

    @Test
    public void errorReportShowsTextAndTraceAndSendLogMailsTheZippedLogs() throws Exception {
        // The extra action "Retry" goes on the neutral button, as the click below shows, while the
        // positive button is kept for "Send log".
        DialogFactory.showErrorDialog(activity, new IOException("Server said no"), null, "Retry", recorder("retry"));
        AlertDialog error = shown();
        assertTrue(text(error, R.id.dialog_error_text).contains("Server said no"));
        assertTrue(text(error, R.id.dialog_error_exception_text).contains("java.io.IOException"));
        assertEquals("Send log", error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(error, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("[retry" + DialogInterface.BUTTON_NEUTRAL + "]", calls.toString());

        // What the app's logger has written (its static writer may point at an earlier test's folder).
        File logs = new File(activity.getFilesDir(), "logs");
        // The logs folder may not exist yet in this test's files directory, so it is created
        // before the log file is written.
        logs.mkdirs();
        FileOutputStream log = new FileOutputStream(new File(logs, "1.log"));
        log.write("sync started".getBytes());
        log.close();
        // The overload without an extra action still offers "Send log", whose click opens a second
        // dialog that sends the support mail.
        DialogFactory.showErrorDialog(activity, new IOException("Server said no"));
        click(shown(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog support = shown();
        assertEquals("Send e-mail", support.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(support, DialogInterface.BUTTON_POSITIVE);

        Intent mail = null;
        // The loop runs up to 600 rounds of 50 ms, about 30 s, idling the looper each time until
        // the activity has started the send Intent.
        for (int i = 0; i < 600 && mail == null; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            mail = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Server said no"));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment URI's path is mapped back to the cache file by FileContentProvider, so
        // the zip is read straight from disk.
        ZipInputStream zip = new ZipInputStream(new FileInputStream(FileContentProvider.getCacheFile(activity, attached.getPath())));
        assertEquals("logs.log", zip.getNextEntry().getName());
        // Inside the zip, each log file's content follows a header line "LOGFILE: " plus its name
        // and CRLF, so 1.log's text appears right after its header.
        assertTrue(new String(ByteStreams.toByteArray(zip)).contains("LOGFILE: 1.log\r\nsync started"));
        zip.close();
    }

    @Test
    public void textInputRefusesWhatTheRegexOrTheValidatorRejects() {
        // The field is prefilled with "5" and must match "[0-9]+" and pass the validator; on
        // rejection the dialog shows the empty-message resource as the field's error.
        DialogFactory.showInputDialog(activity, "5", "[0-9]+", android.R.string.ok, R.string.dialog_master_password_title,
                R.string.dialog_master_password_hint, R.string.dialog_settings_password_empty, InputType.TYPE_CLASS_NUMBER,
                inputRecorder(), new DialogFactory.InputValidator() {
                    @Override
                    public boolean isValid(String input) {
                        // parseInt would throw on "abc", so this test also depends on the regex
                        // rejecting it before the validator is called.
                        return Integer.parseInt(input) <= 10;
                    }
                });
        AlertDialog dialog = shown();
        EditText input = (EditText) dialog.findViewById(R.id.dialog_input_edittext);
        assertEquals("5", input.getText().toString());
        // "abc" fails the regex, and "42" passes the regex but fails the validator because 42 >
        // 10. Clearing the error each round proves a new error was set.
        for (String bad : new String[]{"abc", "42"}) {
            input.setText(bad);
            input.setError(null);
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            // A rejected value keeps the dialog open and calls no callback.
            assertTrue(dialog.isShowing());
            assertEquals("Please enter the password.", input.getError().toString());
        }
        assertTrue(calls.isEmpty());
        input.setText("7");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // "7" passes both checks, so the dialog closes and onInput runs once.
        assertFalse(dialog.isShowing());
        assertEquals("[input:7]", calls.toString());

        DialogFactory.showFavoriteInputDialog(activity, "old", inputRecorder());
        // The negative button of the favourite dialog calls onCancel, which is appended after the
        // earlier input.
        click(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[input:7, cancel]", calls.toString());
    }

    @Test
    public void passwordDialogHidesTheTextAndRefusesAnEmptyOne() {
        DialogFactory.showPasswordDialog(activity, new DialogFactory.SecretCallback() {
            @Override
            public void onSecretEntered(String password) {
                calls.add(password);
            }
        });
        AlertDialog dialog = shown();
        EditText input = (EditText) dialog.findViewById(R.id.dialog_input_edittext);
        // The field is a text field with the password variation, so the typed text is hidden.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, input.getInputType());
        // An empty field keeps the dialog open and does not call onSecretEntered.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
        assertTrue(calls.isEmpty());
        input.setText("s3cret");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[s3cret]", calls.toString());
    }

    @Test
    public void overwriteConfirmationCallsTheListenerOnlyOnYes() {
        DialogFactory.showOverwriteDialog(activity, recorder("overwrite"));
        AlertDialog dialog = shown();
        assertEquals("The file already exists. Overwrite it?", text(dialog, android.R.id.message));
        // "No" records nothing, because the listener fires only for the positive button.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(calls.isEmpty());

        DialogFactory.showOverwriteDialog(activity, recorder("overwrite"));
        click(shown(), DialogInterface.BUTTON_POSITIVE);
        // A confirm records "overwrite-1", BUTTON_POSITIVE being -1.
        assertEquals("[overwrite" + DialogInterface.BUTTON_POSITIVE + "]", calls.toString());
    }

    @Test
    public void settingsExportAsksForAPasswordAndReportsEveryWayOut() {
        DialogFactory.ScheduleDialogCallback callback = new DialogFactory.ScheduleDialogCallback() {
            @Override
            public void onDismissed() {
                calls.add("dismissed");
            }

            @Override
            public void onScheduleChosen(String password, boolean settings, boolean favorites, Set<Schedule.TYPE> types) {
                calls.add(password + " " + settings + " " + favorites + " " + types);
            }
        };
        // The null third argument is accepted, and the dialog is shown with its default choices.
        DialogFactory.showSettingsExportDialog(activity, callback, null);
        AlertDialog dialog = shown();
        ((CheckBox) dialog.findViewById(R.id.dialog_settings_export_favorites)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.dialog_settings_export_planned_imports)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.dialog_settings_export_planned_exports)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.dialog_settings_export_planned_transfers)).setChecked(false);
        ((EditText) dialog.findViewById(R.id.view_password_password1)).setText("abc123");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.view_password_password2)).setText("abc123");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The settings box stays checked (true) and favourites are off (false). The CalDAV type is
        // the only one left because its box was not unchecked.
        assertEquals("[abc123 true false [CALDAV]]", calls.toString());

        // Leaving by the negative button and leaving by cancel() each report onDismissed once, as
        // the two "dismissed" entries show.
        DialogFactory.showSettingsExportDialog(activity, callback, null);
        click(shown(), DialogInterface.BUTTON_NEGATIVE);
        DialogFactory.showSettingsExportDialog(activity, callback, null);
        shown().cancel();
        // The idle lets the dismiss listener that cancel() posted run before the list is checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[abc123 true false [CALDAV], dismissed, dismissed]", calls.toString());
    }
}
