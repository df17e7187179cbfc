/*
 * Dialog click handler that hands the events collected by the export task's listener to
 * EventDisplayFragment through a static setter, then starts EventDisplayActivity.
 */
package tk.beldavio.ical.tasks;

import android.content.DialogInterface;
import android.content.Intent;

import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;

class OpenEventDisplayListener implements DialogInterface.OnClickListener
{
	final ExportTask task;
	final NavigationActivity activity;

	OpenEventDisplayListener (ExportTask task, NavigationActivity activity) {
		this.task = task;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The events are set before startActivity so they are already in place when the new
		// activity is launched.
		EventDisplayFragment.setStatusObjects(task.listener.getEvents());
		Intent intent = new Intent(activity, EventDisplayActivity.class);
		activity.startActivity(intent);
	}
}
