package tk.beldavio.ical.dashboard;

import android.support.v4.app.Fragment;

import net.fortuna.ical4j.model.Calendar;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tasks.CalendarLoadTask;

/**
 * Like ShowEventImportTask, but opens EventDisplayFragment inside the start activity with
 * requestCode instead of starting a separate activity.
 */
class ShowEventsImportTask extends CalendarLoadTask {
    private final InsertFragment insertFragment;

    final private int requestCode;

    /**
     * Create a CalendarLoadTask with referer
     *
     * @param insertFragment  The InsertFragment to call back
     * @param context          The Context to run on
     * @param loadingPanelView The LoadingPanelView to indicate progress
     * @param configuration    The ImportConfiguration to import with
     * @param requestCode      The request code to start the event display with
     */
    ShowEventsImportTask(InsertFragment insertFragment,
            Fragment context,
            LoadingPanelView loadingPanelView,
            ImportConfiguration configuration,
            int requestCode) {
        super(context, loadingPanelView, configuration);
        this.insertFragment = insertFragment;
        this.requestCode = requestCode;
    }

    @Override
    public void onSuccess(Calendar iCalendar) {
        super.onSuccess(iCalendar);

        // Only VEVENT components go through the static setter. The fragment arguments carry
        // nothing but the schedule flag, so the list must be set before startFragment.
        EventDisplayFragment.setComponentList(iCalendar.getComponents("VEVENT"));
        insertFragment.getStartActivity().startFragment(EventDisplayFragment.class,
                EventDisplayFragment.createScheduleArguments(true),
                requestCode,
                true);
    }
}
