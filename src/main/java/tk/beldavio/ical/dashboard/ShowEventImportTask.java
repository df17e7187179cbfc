package tk.beldavio.ical.dashboard;

import android.content.Intent;
import android.support.v4.app.Fragment;

import net.fortuna.ical4j.model.Calendar;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tasks.CalendarLoadTask;

/**
 * Loads a calendar and opens its events in a separate EventDisplayActivity.
 */
class ShowEventImportTask extends CalendarLoadTask {
    private final InsertFragment insertFragment;

    /**
     * Create a CalendarLoadTask with referer
     *
     * @param insertFragment  The InsertFragment to call back
     * @param context          The Context to run on
     * @param loadingPanelView The LoadingPanelView to indicate progress
     * @param configuration    The ImportConfiguration to import with
     */
    ShowEventImportTask(InsertFragment insertFragment,
            Fragment context,
            LoadingPanelView loadingPanelView,
            ImportConfiguration configuration) {
        super(context, loadingPanelView, configuration);
        this.insertFragment = insertFragment;
    }

    @Override
    public void onSuccess(Calendar iCalendar) {
        super.onSuccess(iCalendar);

        // The event list is handed over through a static setter before the activity starts,
        // because the Intent carries no extras. Only VEVENT components are passed on.
        EventDisplayFragment.setComponentList(iCalendar.getComponents("VEVENT"));
        insertFragment.startActivity(new Intent(insertFragment.getStartActivity(),
                EventDisplayActivity.class));
    }
}
