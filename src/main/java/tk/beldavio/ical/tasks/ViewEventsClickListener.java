/*
 * Event-list button handler for DeleteAndReimportTask. On click it passes the task listener's
 * recorded events to EventDisplayFragment's static setter, then starts EventDisplayActivity from
 * the stored activity, with the Intent built on the task's context.
 */
package tk.beldavio.ical.tasks;

import android.content.DialogInterface;
import android.content.Intent;

import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;

class ViewEventsClickListener implements DialogInterface.OnClickListener {
    final DeleteAndReimportTask DIS;
    final NavigationActivity activity;

    ViewEventsClickListener(DeleteAndReimportTask dis, NavigationActivity activity) {
        DIS = dis;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        EventDisplayFragment.setStatusObjects(DIS.listener.getEvents());
        activity.startActivity(new Intent(DIS.getContext(), EventDisplayActivity.class));
    }
}
