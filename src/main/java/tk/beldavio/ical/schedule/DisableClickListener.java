/*
 * Clears one of three pull-to-refresh info flags in Preferences when its view is clicked, choosing
 * the flag from the schedule fragment's type as read at click time.
 */
package tk.beldavio.ical.schedule;

import android.view.View;

import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;

class DisableClickListener implements View.OnClickListener {
    final ScheduleDetailFragment      fragment;
    final Preferences            settings;

    DisableClickListener(final ScheduleDetailFragment fragment, final Preferences settings) {
        this.fragment = fragment;
        this.settings = settings;
    }

    @Override
    public void onClick(View view) {
        if (fragment.type == Schedule.TYPE.IMPORT) {
            settings.setShowPullToRefreshPlannerImportInfo(false);
        } else if (fragment.type == Schedule.TYPE.EXPORT) {
            settings.setShowPullToRefreshPlannerExportInfo(false);
        } else {
            // Any type other than IMPORT or EXPORT, including a null type, falls through to the
            // transfer flag.
            settings.setShowPullToRefreshPlannerTransferInfo(false);
        }
    }
}
