/*
 * Opens the event display screen for the archive result, showing the statuses still held by the
 * task's listener after archived events were removed.
 */
package tk.beldavio.ical.tasks;

import android.content.DialogInterface;
import android.content.Intent;

import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;

class ShowEventListener implements DialogInterface.OnClickListener {
    final ArchiveTask outer;
    final NavigationActivity activity;

    ShowEventListener(ArchiveTask archiveTask, NavigationActivity activity) {
        this.outer = archiveTask;
        this.activity = activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The statuses are handed over through a static setter, which must happen before the
        // activity starts so the display fragment can read them.
        EventDisplayFragment.setStatusObjects(outer.listener.getEvents());
        activity.startActivity(new Intent(activity, EventDisplayActivity.class));
    }
}
