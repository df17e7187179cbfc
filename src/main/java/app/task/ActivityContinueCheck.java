/*
 * Lets a background task deliver its result only while the wrapped Activity is non-null and not
 * finishing; BackgroundTask builds one in its Activity constructor and consults it before
 * starting, after the work and before delivery.
 */
package app.task;

import android.app.Activity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityContinueCheck implements ContinueCheck {

    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.icalimportexport.tasks.ActivityChecker");

    private Activity activity;

    public ActivityContinueCheck(Activity activity) {
        this.activity = activity;
    }

    /**
     * Set on the first refusal, so later refusals log at debug level instead of repeating the
     * warning.
     */
    private boolean warned = false;

    @Override
    public boolean canContinue() {
        if ((activity != null) && !activity.isFinishing()) {
            return true;
        }
        if (warned) {
            log.debug("Not continuing action activity gone.");
        } else {
            warned = true;
            log.warn("Not continuing action activity gone.");
        }
        return false;
    }

}
