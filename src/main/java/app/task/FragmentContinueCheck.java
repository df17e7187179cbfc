package app.task;

import android.app.Activity;
import android.support.v4.app.Fragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentContinueCheck implements ContinueCheck {

    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.icalimportexport.tasks.FragmentChecker");

    private Fragment fragment;

    public FragmentContinueCheck(Fragment fragment) {
        this.fragment = fragment;
    }

    private boolean warned = false;

    @Override
    public boolean canContinue() {
        // True only if fragment is non-null, isRemoving() is false, and getActivity() returns an activity that is not
        // finishing. The first refusal warns and later ones log at debug level.
        if ((fragment != null) && !fragment.isRemoving()) {
            Activity activity = fragment.getActivity();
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
