/*
 * Runs a multi-step workflow: a subclass supplies the steps through deliverResult, and each step
 * is shown as a child fragment in a container next to a WorkflowView guide, with left and right
 * buttons to move between neighbours. onViewCreated binds the views, rebuilds the entry list and
 * shows either the step already held by the child fragment manager or the first entry. navigateTo
 * hands the actual switch to switchFragment as a Runnable, so the subclass decides whether and
 * when it runs. When it runs, it stores the outgoing step's state in savedState under its class
 * name, adds a fresh instance prepared by initFragment, and updates the guide and the buttons.
 * savedState outlives view recreation through onSaveInstanceState, and setRetainInstance keeps the
 * fragment object itself.
 */
package tk.beldavio.ical.fragments.workflow;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.dashboard.BooleanCallback;
import tk.beldavio.ical.fragments.workflow.WorkflowView.WorkflowEntry;
import tk.beldavio.icalimportexport.R;

public abstract class WorkflowFragment extends BaseCalendarFragment implements BooleanCallback {
    /**
     * Guide entries in workflow order, each carrying its step fragment class; indexOf lookups work
     * because WorkflowEntry equality compares only that class.
     */
    final List<WorkflowEntry<Class<? extends WorkflowStepFragment>>> entries = new ArrayList<>();
    /**
     * Entry of the step last switched to; null until the first switch completes, and then indexOf
     * gives -1.
     */
    private WorkflowEntry<Class<? extends WorkflowStepFragment>>      currentEntry;
    private WorkflowView                                              guideView;
    private View                                                      rightButton;
    private View                                                      leftButton;
    private View                                                      controlsView;
    private ViewGroup                                                 fragmentContainer;
    /**
     * Saved state of each visited step, one Bundle per step fragment keyed by its class name.
     */
    private Bundle                                                    savedState = new Bundle();

    /**
     * Builds RelativeLayout params in code: in portrait the guide sits along the bottom with the
     * container and controls above it; otherwise it sits at the right with the container and
     * controls to its left. It must run after onViewCreated has bound the view fields.
     */
    private void updateLayoutForOrientation() {
        Configuration conf = getActivity().getResources().getConfiguration();
        if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.fragment_workflowguide_guide);
            fragmentContainer.setLayoutParams(layoutParams);
            layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.fragment_workflowguide_guide);
            controlsView.setLayoutParams(layoutParams);
            layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // A non-WRAP_CONTENT width makes WorkflowView lay its entries out in a row along x,
            // with its height fixed by its onMeasure.
            guideView.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.fragment_workflowguide_guide);
            fragmentContainer.setLayoutParams(layoutParams);

            layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.fragment_workflowguide_guide);
            controlsView.setLayoutParams(layoutParams);

            // A WRAP_CONTENT width makes WorkflowView switch to a column along y and fix its own
            // width.
            layoutParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            guideView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Button visibility is recomputed whenever the fragment becomes visible, from currentEntry
        // and the subclass's canGoBack and canGoForward.
        updateNavigationButtons();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_workflowguide, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance, with entries, currentEntry and savedState, survives configuration
        // changes, while onViewCreated still runs again for the new view.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The visible step's state is captured first, so it is stored in the outgoing bundle along
        // with earlier steps.
        WorkflowStepFragment fragmentValue = buildResultIntent();
        saveFragmentState(fragmentValue);
        super.onSaveInstanceState(outState);
        outState.putBundle("currentState", savedState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only called when the host handles the change itself; the view is not rebuilt, so the
        // params must be reapplied here.
        updateLayoutForOrientation();
    }

    /**
     * <p>
     * Returns the step fragment currently shown in the container.
     * </p>
     *
     * @return the current step fragment, or null if there is none
     */
    public WorkflowStepFragment buildResultIntent() {
        // Looks the fragment up by container id, so it reflects transactions already executed, not
        // a commit still pending.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_workflowguide_fragment_container);
        return fragment != null ? (WorkflowStepFragment) fragment : null;
    }

    /**
     * Left is shown only when a previous entry exists and canGoBack allows it, and right only when
     * a next entry exists and canGoForward allows it. Example: with three entries and the current
     * one at index 2, left asks canGoBack(step3, step2), and right is hidden because 2 >= 3 - 1.
     */
    public void updateNavigationButtons() {
        int currentIndex = entries.indexOf(currentEntry);
        // Index -1 (no current entry) counts like the first step, so there is nothing to go back
        // to.
        if (currentIndex <= 0) {
            leftButton.setVisibility(View.GONE);
        } else {
            leftButton.setVisibility(canGoBack(currentEntry == null ? null : currentEntry.getValue(),
                    entries.get(currentIndex - 1).getValue()) ? View.VISIBLE : View.GONE);
        }
        if (currentIndex >= entries.size() - 1) {
            rightButton.setVisibility(View.GONE);
        } else {
            // With no current entry the index is -1, so the next entry checked is the first one.
            Class<? extends WorkflowStepFragment> currentStep = currentEntry != null ? currentEntry.getValue() : null;
            boolean canGoForward = canGoForward(currentStep, entries.get(currentIndex + 1).getValue());
            rightButton.setVisibility(canGoForward ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fragmentContainer = (ViewGroup) view.findViewById(R.id.fragment_workflowguide_fragment_container);
        guideView = (WorkflowView) view.findViewById(R.id.fragment_workflowguide_guide);
        controlsView = view.findViewById(R.id.fragment_workflowguide_controlls);
        leftButton = view.findViewById(R.id.fragment_workflowguide_left);
        rightButton = view.findViewById(R.id.fragment_workflowguide_right);
        // Both handlers read the current index at click time; a GONE button receives no clicks, so
        // they run only while updateNavigationButtons reports a valid neighbour.
        rightButton.setOnClickListener(arg0 -> navigateTo(entries.get(entries.indexOf(currentEntry) + 1), true));
        leftButton.setOnClickListener(arg0 -> navigateTo(entries.get(entries.indexOf(currentEntry) - 1), true));
        if (savedInstanceState != null) {
            // Takes over the per-step bundles written in onSaveInstanceState in place of the empty
            // default.
            savedState = savedInstanceState.getBundle("currentState");
        }
        updateLayoutForOrientation();
        // The retained instance still holds the previous list, so it is rebuilt from deliverResult
        // on every view creation.
        entries.clear();
        for (WorkflowStep workflow : deliverResult()) {
            entries.add(new WorkflowEntry<>(workflow.getNumber(), workflow.showsNumber(), workflow.getFragmentClass()));
        }
        guideView.setOnEntryClickListener(new EntryClickListener(this));
        // Raw cast, because setEntries takes List<WorkflowEntry<?>>, which the class-typed list
        // does not match under generics.
        guideView.setEntries((List) entries);
        // After recreation the child manager may still hold a step; its entry is selected instead
        // of restarting at the first step.
        WorkflowStepFragment currentFragment = buildResultIntent();
        if (currentFragment != null) {
            for (WorkflowEntry<Class<? extends WorkflowStepFragment>> entry : entries) {
                if (entry.getValue() == currentFragment.getClass()) {
                    navigateTo(entry, false);
                    break;
                }
            }
            // The step's stored bundle, if any, is handed to the fragment found in the container.
            if (savedState.containsKey(currentFragment.getClass().getName())) {
                currentFragment.restoreState(savedState.getBundle(currentFragment.getClass().getName()));
            }
        } else {
            // With no step showing, the workflow starts at the first entry; an empty list from
            // deliverResult makes this get(0) throw.
            navigateTo(entries.get(0), false);
        }
    }

    /**
     * <p>
     * Changes the current workflow fragment that is visible.
     * </p>
     *
     * @param entry   the workflow entry to navigate to
     * @param animate indicates whether or not the animation should be triggered
     */
    public void navigateTo(final WorkflowEntry<Class<? extends WorkflowStepFragment>> entry, boolean animate) {
        // Nothing below happens unless the subclass's switchFragment calls run() on this Runnable;
        // it receives the current fragment, which may be null, and the target class.
        switchFragment(buildResultIntent(), entry.getValue(), () -> {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // The same fade is used for enter, exit, pop enter and pop exit.
            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
            WorkflowStepFragment fragmentValue = buildResultIntent();
            if (fragmentValue != null) {
                // The outgoing state is saved before removal, so a later visit to that step finds
                // it in savedState.
                saveFragmentState(fragmentValue);
                transaction.remove(fragmentValue);
            }
            try {
                // A new instance is created reflectively on every switch, so step classes need an
                // accessible no-arg constructor; earlier state reaches it only through savedState.
                WorkflowStepFragment instance = entry.getValue().newInstance();
                Bundle args;
                // restore is true when this step class has a stored bundle; initFragment may then
                // change that same bundle before it becomes the fragment's arguments.
                if (savedState.containsKey(instance.getClass().getName())) {
                    args = savedState.getBundle(instance.getClass().getName());
                    initFragment(instance, args, true);
                } else {
                    args = new Bundle();
                    initFragment(instance, args, false);
                }
                instance.setArguments(args);
                transaction.add(R.id.fragment_workflowguide_fragment_container, instance);
            } catch (Exception e) {
                // the step fragment could not be created, so the current step stays shown
                return;
            }
            // Committed only after a successful add; currentEntry is assigned only here, so it
            // moves only on successful switches.
            transaction.commit();
            guideView.selectEntry(entry, animate);
            currentEntry = entry;
            updateNavigationButtons();
        });
    }

    /**
     * Navigates without animation to the entry for this step's fragment class, and does nothing if
     * no entry matches.
     */
    public void selectStep(WorkflowStep workflowStep) {
        for (WorkflowEntry<Class<? extends WorkflowStepFragment>> entry : entries) {
            if (entry.getValue() == workflowStep.getFragmentClass()) {
                navigateTo(entry, false);
                break;
            }
        }
    }

    /**
     * Accepts null so callers can pass buildResultIntent() directly; each save replaces the
     * earlier bundle for that class.
     */
    private void saveFragmentState(WorkflowStepFragment f) {
        if (f == null) {
            return;
        }
        Bundle previousState = new Bundle();
        f.saveState(previousState);
        savedState.putBundle(f.getClass().getName(), previousState);
    }

    @Override
    public boolean onResult(boolean result) {
        if (result || leftButton.getVisibility() != View.VISIBLE) {
            finishWorkflow();
        } else {
            // go back
            navigateTo(entries.get(entries.indexOf(currentEntry) - 1), true);
        }
        return false;
    }

    /**
     * Called with restore true and the step's stored bundle, or false and an empty bundle; the
     * bundle then becomes the fragment's arguments.
     */
    public abstract void initFragment(WorkflowStepFragment fragment, Bundle workflowData, boolean restore);

    /**
     * Must call doSwitch.run() for the switch to happen.
     */
    public abstract void switchFragment(WorkflowStepFragment currentFragment, Class<? extends WorkflowStepFragment> newFragment, Runnable doSwitch);

    protected abstract boolean canGoBack(Class<? extends WorkflowStepFragment> currentPos, Class<? extends WorkflowStepFragment> newPos);

    /**
     * By default every forward move is allowed; subclasses override this to block the next step.
     */
    protected boolean canGoForward(Class<? extends WorkflowStepFragment> currentPos, Class<? extends WorkflowStepFragment> newPos) {
        return true;
    }

    /**
     * Steps in display order, read again on every onViewCreated.
     */
    public abstract List<WorkflowStep> deliverResult();

    protected abstract void finishWorkflow();
}
