/*
 * Opens the home screen, logs an error line through SLF4J, then chooses the support menu entry and
 * confirms its dialog. Up to about 5 s of polling waits for the send Intent, and the attachment is
 * then read through the content resolver from its stream URI.
 */
package tk.beldavio.ical.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.testing.Screens;
import tk.beldavio.icalimportexport.R;

/**
 * The support e-mail carries a zip of the log files, with the lines logged before.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportEmailTest {

    @Test
    public void supportEmailCarriesAZipWithTheLinesLoggedBefore() throws Exception {
        StartActivity activity = Screens.start("Home");
        // The line is logged before the menu click, so it must already be in the log files when
        // the zip is built.
        LoggerFactory.getLogger("tk.beldavio.ical.SupportEmailTest").error("a line for the support");

        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_support);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Intent email = null;
        // The loop allows 100 rounds of 50 ms with a settle between them. If no Intent starts,
        // email stays null and the next assertion throws NullPointerException.
        for (int i = 0; i < 100 && email == null; i++) {
            Thread.sleep(50);
            Screens.settle();
            email = Shadows.shadowOf(activity).getNextStartedActivity();
        }

        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The URI is opened through the content resolver, so the app's provider must be able to
        // serve it.
        InputStream attachment = activity.getContentResolver().openInputStream((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM));
        ZipInputStream zip = new ZipInputStream(attachment);
        assertEquals("logs.log", zip.getNextEntry().getName());
        ByteArrayOutputStream logs = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the current entry, so this loop copies only logs.log.
        for (int read; (read = zip.read(buffer)) > 0; ) {
            logs.write(buffer, 0, read);
        }
        zip.close();
        assertTrue(logs.toString("UTF-8").contains("a line for the support"));
    }
}
