/*
 * Stands for a crash by passing an exception to a CrashReportHandler built from the installed
 * default handler's application. It then starts the app and expects the crash notice among the
 * dialog texts and no exception.bak left in the cache directory.
 */
package tk.beldavio.ical;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tk.beldavio.ical.model.PreferenceStore;

/**
 * A crash of the last run is saved and offered at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void aCrashOfTheLastRunIsOfferedAtTheNextStart() throws Exception {
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).acceptDisclaimer();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashReportHandler);
        // uncaughtException is called directly on the test thread, which keeps running afterwards;
        // the new handler gets null as its second argument.
        new CrashReportHandler(((CrashReportHandler) handler).application, null)
            .uncaughtException(Thread.currentThread(), new IllegalStateException("boom at the last run"));

        StartActivityTest.start(new Intent(Intent.ACTION_MAIN));
        String texts = StartActivityTest.dialogTexts().toString();
        assertTrue(texts, texts.contains("The app stopped during its last run."));
        // The saved report file must be gone once its notice has been shown.
        assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "exception.bak").exists());
    }
}
