package tk.beldavio.ical;

import android.app.Activity;

/**
 * Host of syncs run by hand for testing: the Syncer keeps no per-event results and collects no
 * error report when its context is this activity.
 */
public class TestActivity extends Activity {
}
