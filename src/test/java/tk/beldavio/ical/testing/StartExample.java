package tk.beldavio.ical.testing;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import tk.beldavio.ical.StartActivity;

/**
 * The host example (README "Start"): registers the host's stand-ins, grants the permissions a user
 * would grant, launches the launcher activity (with -Dics=FILE as a VIEW intent), lets the main
 * looper run and prints what is on screen.
 * Run: mvn -q test -Dtest=StartExample [-Dics=path/to/file.ics]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * The host's part: the calendar provider stand-in and the permissions a user grants at the start.
     */
    public static void setUpHost() {
        Host.setUpCalendar();
        Host.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_SYNC_SETTINGS,
            Manifest.permission.WRITE_SYNC_SETTINGS, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void start() throws Exception {
        setUpHost();

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String ics = System.getProperty("ics");
        if (ics != null && !ics.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(ics).getAbsoluteFile()));
        }
        Activity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        runLooper(20000);

        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("=== dialog ===");
                for (String text : visibleTexts(dialog.getWindow().getDecorView())) {
                    System.out.println(text);
                }
            }
        }
    }

    /**
     * Runs the main looper until the app's background work has been quiet for a while.
     */
    public static void runLooper(long maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 10) {
            boolean idle = Shadows.shadowOf(Looper.getMainLooper()).isIdle();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(100);
        }
    }

    public static Set<String> visibleTexts(View view) {
        Set<String> texts = new LinkedHashSet<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, Set<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
