package tk.beldavio.ical.tasks;

import android.support.v4.app.Fragment;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;

/**
 * The Class OwnerPostWriteTask.
 */
class OwnerPostWriteTask extends CheckWritePermissionTask {

    /**
     * The chain is CalendarWriteAction.startCheck, then ExistsCheckAction, then this task, then
     * onWriteAllowed on the write action.
     */
    final ExistsCheckAction owner;

        /**
         * Instantiates a new owner post write task.
         *
         * @param owner the owner
         * @param input the input
         * @param cal the cal
         * @param fragment the fragment
         */
    OwnerPostWriteTask(ExistsCheckAction owner, CredentialInputAdapter input, AndroidCalendar cal, Fragment fragment, LoadingPanelView callbacks) {
        super(input, cal, fragment, callbacks);
        this.owner = owner;
    }

    @Override
    protected void onSuccess(Void result) {
        super.onSuccess(result);
        // Runs only when the write check did not throw, so onWriteAllowed means the target is
        // writable.
        owner.owner.onWriteAllowed();
    }
}
