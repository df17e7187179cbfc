package app.task;

import android.app.Activity;
import android.support.v4.app.Fragment;

import app.log.Logger;
import app.log.LoggerFactory;

public class FragmentContinueCheck implements ContinueCheck {

    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.icalimportexport.tasks.FragmentChecker");

    private Fragment fragment;

    public FragmentContinueCheck(Fragment fragment) {
        this.fragment = fragment;
    }

    private boolean warned = false;

    @Override
    public boolean canContinue() {
        // True only if fragment is non-null, J() is false, and e() returns an activity that is not
        // finishing. The first refusal warns and later ones log at debug level.
        if ((fragment != null) && !fragment.J()) {
            Activity activity = fragment.e();
            if ((activity != null) && !activity.isFinishing()) {
                return true;
            }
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
