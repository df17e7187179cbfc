/*
 * Puts a BackStack holding EncryptionFragment, with arguments and the support flag, into an
 * Intent. The Intent then goes through Parcel bytes, and StartActivity is launched with the copy.
 * The byte round trip means everything stored must be rebuilt through Intent.CREATOR, not kept as
 * live objects. The test then checks the shown fragment, its arguments, the back stack depth and a
 * dialog showing "Support".
 */
package tk.beldavio.ical.tools.backstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.settings.EncryptionFragment;
import tk.beldavio.ical.testing.StartExample;

/**
 * A stack of screens put into an Intent (as the progress notification's PendingIntent carries it)
 * is rebuilt by StartActivity after the Intent went through a Parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class BackStackTest {

    @Test
    public void stackSurvivesAParcelledIntentAndIsReplayedByTheStart() throws Exception {
        StartExample.setUpHost();
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).acceptDisclaimer();
        Bundle args = new Bundle();
        args.putString("scheduleId", "42");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class);
        new BackStack().addFragment(EncryptionFragment.class, args).setShowSupport(true).putInto(intent);

        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Turning the parcel into bytes and reading them into a fresh parcel drops any object
        // references, so only data that was really written survives.
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the data position at the end, so it is reset to 0 before
        // createFromParcel reads.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        StartActivity activity = Robolectric.buildActivity(StartActivity.class, received).setup().get();
        // The looper is run long enough for StartActivity to replay the stack and settle its
        // fragment transactions.
        StartExample.runLooper(20000);

        BaseCalendarFragment shown = activity.getCurrentFragment();
        assertTrue(String.valueOf(shown), shown instanceof EncryptionFragment);
        assertEquals("42", shown.getArguments().getString("scheduleId"));
        // Exactly one back stack entry matches the one fragment added to the BackStack.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        // setShowSupport(true) shows a dialog whose visible texts include "Support".
        assertTrue(StartExample.visibleTexts(
                org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Support"));
    }
}
