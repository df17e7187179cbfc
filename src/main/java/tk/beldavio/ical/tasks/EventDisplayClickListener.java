/*
 * Dialog button handler for CalendarEventsDeleteTask. On click it hands the task listener's
 * recorded status objects to EventDisplayFragment through a static setter, then starts
 * EventDisplayActivity.
 */
package tk.beldavio.ical.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;

class EventDisplayClickListener implements DialogInterface.OnClickListener {
    final CalendarEventsDeleteTask DIS;
    final Context context;

    EventDisplayClickListener(CalendarEventsDeleteTask dis, Context context) {
        DIS = dis;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface widget, int which) {
        // The list is read when the button is clicked, so it includes every event recorded up to
        // then.
        EventDisplayFragment.setStatusObjects(DIS.listener.getEvents());
        context.startActivity(new Intent(context, EventDisplayActivity.class));
    }
}
