package tk.beldavio.ical.fragments.workflow;

/**
 * One step of a workflow: its number in the guide, whether the guide shows that number, and the
 * fragment class that WorkflowFragment shows for it.
 */
public class WorkflowStep {
    private final int number;
    private final Class<? extends WorkflowStepFragment> fragmentClass;
    private final boolean showsNumber;

    public WorkflowStep(int number, Class<? extends WorkflowStepFragment> fragmentClass, boolean showsNumber) {
        this.number = number;
        this.fragmentClass = fragmentClass;
        this.showsNumber = showsNumber;
    }

    public int getNumber() {
        return number;
    }

    public boolean showsNumber() {
        return showsNumber;
    }

    public Class<? extends WorkflowStepFragment> getFragmentClass() {
        return fragmentClass;
    }
}
