package tk.beldavio.ical.dashboard;

import android.support.v4.app.Fragment;

import net.fortuna.ical4j.model.Calendar;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tasks.CalendarLoadTask;

/**
 * CalendarLoadTask which refers to the input fragment after loading the file.
 */
class InputImportTask extends CalendarLoadTask {
    private final InputFragment inputFragment;

    private CredentialInputAdapter mAdapter;

    private final boolean useActivityPanel;

    /**
     * Create a CalendarLoadTask with referer
     *
     * @param inputFragment    The Input-Fragment.
     * @param context          The Context to run on
     * @param loadingPanelView The LoadingPanelView to indicate progress
     * @param config           The ImportConfiguration to import with
     * @param activityPanel    Use the activity panel for loading indication.
     * @param adapter          The input adapter the calendar is loaded from.
     */
    InputImportTask(InputFragment inputFragment,
            Fragment context,
            LoadingPanelView loadingPanelView,
            ImportConfiguration config,
            boolean activityPanel,
            CredentialInputAdapter adapter) {
        super(context, loadingPanelView, config);
        this.inputFragment = inputFragment;
        this.useActivityPanel = activityPanel;
        mAdapter = adapter;
    }

    /**
     * With the activity panel, the base handling is skipped so the panel stays up. runImport hides
     * it after a delay, but only when it forwards the result.
     */
    @Override
    public void onSuccess(Calendar iCalendar) {
        if (!useActivityPanel) {
            super.onSuccess(iCalendar);
        }

        // The progress view is passed on so that runImport hides the same panel that showed the
        // loading.
        inputFragment.runImport(iCalendar,
                mAdapter,
                getProgressView(),
                useActivityPanel);
    }
}
