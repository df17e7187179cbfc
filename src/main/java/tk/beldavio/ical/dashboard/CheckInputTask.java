/*
 * Checks in the background that the source behind a credential adapter exists before an import
 * runs, then hands over to InputFragment.runImport without a loaded calendar. The connection
 * handle is built for the fragment's current top calendar at the time the background work runs.
 */
package tk.beldavio.ical.dashboard;

import android.support.v4.app.Fragment;

import java.io.FileNotFoundException;
import java.io.IOException;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.tasks.BaseProgressTask;

/**
 * Task to check input first
 */
class CheckInputTask extends BaseProgressTask<Void, Boolean> {
    private final InputFragment inputFragment;

    private CredentialInputAdapter adapter;
    private final boolean useActivityPanel;

    public CheckInputTask(InputFragment inputFragment,
            Fragment context,
            LoadingPanelView loadingPanelView,
            CredentialInputAdapter adapter,
            boolean useActivityPanel) {
        super(context, loadingPanelView);
        this.inputFragment = inputFragment;
        this.adapter = adapter;
        this.useActivityPanel = useActivityPanel;
    }

    @Override
    protected Boolean doInBackground(Void aVoid) throws IOException {
        return adapter.getConnectionHandle(getContext(),
                inputFragment.getTopCalendar()).exists2(getContext());
    }

    @Override
    protected void onSuccess(Boolean aBoolean) {
        // A source that does not exist is reported through onError as a FileNotFoundException, so
        // runImport never runs for it.
        if(!aBoolean) {
            onError(new FileNotFoundException());
        } else {
            // The fragment's own panel is hidden here. With the activity panel, hiding is left to
            // runImport, which schedules it only on its forwarding paths.
            if(!useActivityPanel) {
                inputFragment.getLoadingPanel().hide();
            }

            // Passing null as the calendar makes runImport pass true as the last InsertFragment
            // argument, since that argument is computed as iCalendar == null.
            inputFragment.runImport(null,
                    adapter,
                    inputFragment.getLoadingPanel(),
                    useActivityPanel);
        }
    }
}
