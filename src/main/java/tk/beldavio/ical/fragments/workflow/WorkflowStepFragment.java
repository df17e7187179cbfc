package tk.beldavio.ical.fragments.workflow;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class WorkflowStepFragment extends Fragment {
    /**
     * The workflow that shows this step in its child fragment manager.
     */
    public WorkflowFragment getWorkflow() {
        return (WorkflowFragment) getParentFragment();
    }

    /**
     * Receives the Bundle stored under this fragment's class name.
     */
    public abstract void restoreState(Bundle savedState);

    /**
     * Write into the given empty Bundle. It replaces any earlier state for this class.
     */
    public abstract void saveState(Bundle savedState);
}
