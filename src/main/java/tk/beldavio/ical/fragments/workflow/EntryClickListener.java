/*
 * Keeps the workflow fragment it was built for; the fragment registers it as its guide view's
 * entry click listener.
 */
package tk.beldavio.ical.fragments.workflow;

public final class EntryClickListener implements WorkflowView.OnEntryClickListener{
    private final WorkflowFragment fragment;

    public EntryClickListener(WorkflowFragment workflowFragment) {
        this.fragment = workflowFragment;
    }
}
