/*
 * Holds the start helpers that other tests reuse, start and dialogTexts. It also checks that the
 * disclaimer is asked at a first start and no longer after it was accepted.
 */
package tk.beldavio.ical;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tk.beldavio.ical.testing.StartExample;

/**
 * The start of the app under its host.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Prepares the host and takes the activity through its full setup with the given Intent. It
     * then runs the looper, so work queued at start has run before the caller looks at the screen.
     */
    static StartActivity start(Intent intent) throws Exception {
        StartExample.setUpHost();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        StartExample.runLooper(20000);
        return activity;
    }

    /**
     * The texts of the dialogs on screen.
     */
    static Set<String> dialogTexts() {
        Set<String> texts = new LinkedHashSet<String>();
        // getShownDialogs also keeps dismissed dialogs, so only those still showing count; the
        // LinkedHashSet keeps first-seen order and drops repeated texts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                texts.addAll(StartExample.visibleTexts(dialog.getWindow().getDecorView()));
            }
        }
        return texts;
    }

    @Test
    public void startShowsTheDashboardAndAsksForTheDisclaimerUntilAccepted() throws Exception {
        Activity activity = start(new Intent(Intent.ACTION_MAIN));
        assertTrue(StartExample.visibleTexts(activity.getWindow().getDecorView()).contains("Planned import"));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Disclaimer"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartExample.runLooper(5000);
        // The first activity is finished and a second one started, so a missing disclaimer shows
        // that the acceptance lasted across starts.
        activity.finish();
        start(new Intent(Intent.ACTION_MAIN));
        assertFalse(dialogTexts().toString(), dialogTexts().contains("Disclaimer"));
    }

}
