/*
 * Checks in the background whether the target of the input's connection handle for the given
 * calendar already exists. If it does, onSuccess shows an overwrite dialog whose listener calls
 * dismissDialog. If it does not, dismissDialog is called right away and super.onSuccess runs only
 * when that returns false.
 */
package tk.beldavio.ical.tasks;

import android.support.v4.app.Fragment;

import java.io.IOException;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.R;

/**
 * The Class CheckExistsTask.
 */
public abstract class CheckExistsTask extends BaseProgressTask<Void, Boolean> {

    /**
     * The input.
     */
    private CredentialInputAdapter input;

    /**
     * The cal.
     */
    private AndroidCalendar cal;

    /**
     * Instantiates a new check exists task.
     *
     * @param input   the input
     * @param cal     the cal
     * @param fragment the fragment
     */
    public CheckExistsTask(CredentialInputAdapter input, AndroidCalendar cal, Fragment fragment, LoadingPanelView callbacks) {
        super(fragment, callbacks);
        this.input = input;
        this.cal =      cal;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        this.setLoadingTextRes(R.string.task_check_exists_progress);
    }

    @Override
    protected Boolean doInBackground(Void ignore) throws IOException {
        // A new connection handle is obtained for each check and queried with exists2.
        return input.getConnectionHandle(getContext(), cal).exists2(getContext());
    }

    @Override
    protected void onSuccess(Boolean aBoolean) {
        if (aBoolean) {
            super.onSuccess(aBoolean);
            DialogFactory.showOverwriteDialog(getActivity(), new OverwriteClickListener(this));
        }
        else if ( ! dismissDialog() ) {
            super.onSuccess(aBoolean);
        }
    }

    public abstract boolean dismissDialog();
}
