package tk.beldavio.ical.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.view.View;

import app.task.BackgroundTask;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.R;

/**
 * Background task that shows its progress on a loading panel and can be cancelled by the user.
 *
 * @param <PARAM>  the arguments for this task
 * @param <RESULT> the result of this task
 */
public abstract class BaseProgressTask<PARAM, RESULT> extends BackgroundTask<PARAM, RESULT> {

    private Fragment fragment;
    private Activity activity;

    LoadingPanelView progressView;
    Dialog cancelDialog;
    /**
     * Set only by the cancel confirm dialog. It is reset in onPreExecute, so a reused task starts
     * uncancelled.
     */
    boolean cancelled = false;

    private View.OnClickListener cancelListener = new CancelClickListener(this);

    /**
     * @param fragment    The fragment that can launch activities and can host dialogs.
     * @param progressView The progress view that hints live updates to the user.
     */
    public BaseProgressTask(Fragment fragment, LoadingPanelView progressView) {
        super(fragment);

        this.progressView = progressView;
        this.fragment = fragment;
    }

    /**
     * Dismisses the dialog if the dialog was already shown.
     */
    private void dismissDialog() {
        if (cancelDialog != null) {
            cancelDialog.dismiss();
            cancelDialog = null;
        }
    }

    @Override
    protected void onSuccess(RESULT result) {
        // The panel is hidden and any open cancel dialog is closed before the base callbacks run.
        progressView.hide();
        this.dismissDialog();
        super.onSuccess(result);
    }

    @Override
    protected final void onDone() {
        super.onDone();

        // Clears the cancel listener only if it is still this task's own. A listener that another
        // task set on the same panel is left in place.
        if (progressView.getOnCancelListener() == cancelListener) {
            progressView.setOnCancelListener(null);
        }
    }

    @Override
    public void onPreExecute() {
        cancelled = false;
        progressView.showErrorText(R.string.task_emptyloading);
        progressView.setOnCancelListener(isCancellable() ? cancelListener : null);
    }

    /**
     * Tries to get the attached activity from the fragment.
     *
     * @return The activity from the fragment if it is attached.
     */
    public Activity getActivity() {
        // A task built with an activity returns that activity. A task built with a fragment
        // returns the fragment's current activity, which is null while detached.
        return this.activity == null ? this.fragment.getActivity() : this.activity;
    }

    public LoadingPanelView getProgressView() {
        return progressView;
    }

    /**
     * Indicates that this task should stop processing new data.
     *
     * @return indicating if this task should do further processing.
     */
    public boolean shouldCancel() {
        return cancelled;
    }

    /**
     * @param loadingTextRes A string resource that represents the text to show.
     */
    public void setLoadingTextRes(int loadingTextRes) {
        // Resolves the resource and posts the string as the loading text.
        onSecretEntered(getContext().getResources().getString(loadingTextRes));
    }

    /**
     * Shows the given text on the progress view.
     *
     * @param secretInput the text to show.
     */
    public void onSecretEntered(String secretInput) {
        // Posting lets this be called from the background thread.
        this.progressView.post(new LoadingTextRunnable(this, secretInput));
    }

    @Override
    protected void onError(Exception exception) {
        this.progressView.hide();
        this.dismissDialog();

        Activity activity = getActivity();
        // No error dialog is shown while detached, but super.onError still runs.
        if (activity != null) {
            reportError(activity, exception);
        }
        super.onError(exception);
    }

    /**
     * @return whether this task may continue executing.
     */
    @Override
    public boolean canContinue() {
        // Returns false once the user has confirmed cancelling.
        return executeIfAllowed(false);
    }

    public void setLoadingSpanned(Spanned spanned) {
        this.progressView.post(new SpannedLoadingTextRunnable(this, spanned));
    }


    /**
     * Calls {@link BackgroundTask#canContinue()} unless the task was cancelled.
     *
     * @return indicating whether the task may continue processing further elements of a calendar.
     */
    public boolean executeIfAllowed(boolean allowIfCallbackSaysSo) {
        // Passing true ignores the cancelled flag and leaves the decision to the base class alone.
        if (allowIfCallbackSaysSo || !cancelled) {
            return super.canContinue();
        } else {
            return false;
        }
    }

    /**
     * @param exception the exception that occurred while this progress task run.
     */
    protected void reportError(Activity activity, Exception exception) {
        DialogFactory.showErrorDialog(activity, exception);
    }

    /**
     * @return whether this task can be cancelled, or not.
     */
    protected boolean isCancellable() {
        return true;
    }

    /**
     * @param activity     The activity that can launch activities and can host dialogs.
     * @param progressView The progress view that hints live updates to the user.
     */
    public BaseProgressTask(Activity activity, LoadingPanelView progressView) {
        super(activity);
        this.progressView = progressView;
        this.activity = activity;
    }

}
