package tk.beldavio.ical.tasks;

import android.support.v4.app.Fragment;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;

/**
 * The Class ExistsCheckAction.
 */
class ExistsCheckAction extends CheckExistsTask {

    /**
     * The owner.
     */
    final CalendarWriteAction owner;

    /**
     * Instantiates a new exists check action.
     *
     * @param owner   the owner
     * @param input   the input
     * @param cal     the cal
     * @param fragment the fragment
     */
    ExistsCheckAction(CalendarWriteAction owner, CredentialInputAdapter input, AndroidCalendar cal, Fragment fragment, LoadingPanelView callbacks) {
        super(input, cal,fragment, callbacks);
        this.owner = owner;
    }

    /**
     * Starts the write permission check.
     *
     * @return boolean, true if execution was started successful or false if no
     * execution was started
     */
    @Override
    public boolean dismissDialog() {
        // start the write permission check with a task
        final OwnerPostWriteTask task = new OwnerPostWriteTask(this, owner.input, owner.cal, owner.fragment, owner.callbacks);
        task.execute();
        // Returning true stops CheckExistsTask from finishing on its own in the not-exists path,
        // so this chained task takes over.
        return true;
    }
}
