/*
 * Summary button handler for ImportCalendarTask. On click it passes the task listener's recorded
 * events to EventDisplayFragment's static setter, then starts EventDisplayActivity through the
 * task's context, with the Intent built on the stored activity.
 */
package tk.beldavio.ical.tasks;

import android.content.DialogInterface;
import android.content.Intent;

import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;

class ShowEventClickListener implements DialogInterface.OnClickListener {

    final ImportCalendarTask DIS;
    final NavigationActivity activity;

    ShowEventClickListener(ImportCalendarTask dis, NavigationActivity activity) {
        DIS = dis;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        EventDisplayFragment.setStatusObjects(DIS.listener.getEvents());
        DIS.getContext().startActivity(new Intent(activity, EventDisplayActivity.class));
    }
}
