/*
 * Drives the encryption screen through its single button, whose label tracks the state: enable
 * with a matching password pair, lose the key by removing the settings account, fail and then
 * succeed at unlocking, fail and then succeed at disabling. At each stage the raw "input"
 * preference shows whether the favourite's password is stored readably. The helpers share the
 * button field: clickAndGetDialog clicks it and returns the newest dialog, enter fills a field,
 * and confirm presses the positive button and runs the looper for the work that follows.
 */
package tk.beldavio.ical.tools.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URL;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tk.beldavio.ical.Constants;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.settings.EncryptionFragment;
import tk.beldavio.ical.testing.StartExample;
import tk.beldavio.icalimportexport.R;

/**
 * The encryption screen switches encryption of the stored credentials on, unlocks it with the
 * master password when the key is gone, and switches it off again.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    /**
     * This field is set only once the fragment is shown, so the helpers must not be called before
     * that.
     */
    private TextView button;

    private AlertDialog clickAndGetDialog() throws InterruptedException {
        button.performClick();
        StartExample.runLooper(2000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void enter(Dialog dialog, int field, String text) throws InterruptedException {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    private void confirm(AlertDialog dialog) throws InterruptedException {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper runs longer here than after a click, so the work started by confirming can
        // finish and update the button label.
        StartExample.runLooper(10000);
    }

    private static String latestDialogTexts() {
        return StartExample.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }

    @Test
    public void enableUnlockAndDisableThroughTheEncryptionScreen() throws Exception {
        StartExample.setUpHost();
        Preferences preferences = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        preferences.acceptDisclaimer();
        // The favourite's password and host are later searched for in the raw stored string to
        // tell encrypted from readable storage.
        preferences.setInputAdapters(Collections.singletonList(new CredentialInputAdapter(
                new Resource(new URL("https://dav.example/cal.ics")), "anna", "pw-secret9", CredentialInputAdapter.TYPE.WEBDAV)));
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        StartActivity activity = controller.get();
        StartExample.runLooper(20000);
        // The fragment is started directly, after the start screen has settled.
        activity.startFragment(EncryptionFragment.class, new Bundle(), 0, true);
        StartExample.runLooper(2000);
        button = (TextView) activity.findViewById(R.id.fragment_encryption_activate_deactivate);
        assertEquals("Enable encryption", button.getText().toString());

        AlertDialog dialog = clickAndGetDialog();
        enter(dialog, R.id.view_password_password1, "abc123");
        enter(dialog, R.id.view_password_password2, "abc123");
        confirm(dialog);
        assertEquals("Disable encryption", button.getText().toString());
        String stored = preferences.getPreferences().getString("input", "");
        // Neither the password nor the host appears in the stored string, so the adapter list as a
        // whole is stored encrypted.
        assertFalse(stored, stored.contains("pw-secret9") || stored.contains("dav.example"));

        // The key is gone (settings restored on another device): the favourites are refused.
        AccountManager accounts = AccountManager.get(activity);
        accounts.removeAccountExplicitly(new Account("Settings", Constants.localPackageName));
        // loadSettings is called again so the manager notices the missing account before the
        // preferences are read.
        EncryptionManager.getInstance(activity).loadSettings(activity);
        try {
            // Any exception counts as a refusal; only a read that succeeds fails the test.
            preferences.getInputAdapters();
            fail("read without the key");
        } catch (Exception expected) {
        }
        // Pausing and resuming makes the screen recompute its label, which now offers unlocking.
        controller.pause().resume();
        assertEquals("Unlock encryption", button.getText().toString());

        dialog = clickAndGetDialog();
        enter(dialog, R.id.dialog_input_edittext, "wrong1");
        confirm(dialog);
        // A wrong master password leaves the manager locked and the label unchanged.
        assertTrue(EncryptionManager.getInstance(activity).isLocked());
        assertEquals("Unlock encryption", button.getText().toString());

        dialog = clickAndGetDialog();
        enter(dialog, R.id.dialog_input_edittext, "abc123");
        confirm(dialog);
        assertEquals("Disable encryption", button.getText().toString());
        // After unlocking, the favourite's password can be read again through the preferences.
        assertEquals("pw-secret9", preferences.getInputAdapters().get(0).getPassword());

        dialog = clickAndGetDialog();
        enter(dialog, R.id.dialog_input_edittext, "wrong1");
        confirm(dialog);
        // Disabling with a wrong password shows a dialog with the decrypt error and keeps
        // encryption on.
        assertTrue(latestDialogTexts(), latestDialogTexts().contains("The data could not be decrypted."));
        assertEquals("Disable encryption", button.getText().toString());

        dialog = clickAndGetDialog();
        enter(dialog, R.id.dialog_input_edittext, "abc123");
        confirm(dialog);
        assertEquals("Enable encryption", button.getText().toString());
        // After disabling, the password is stored readably in the raw preference again.
        assertTrue(preferences.getPreferences().getString("input", "").contains("pw-secret9"));
    }
}
