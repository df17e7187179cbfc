/*
 * Handles confirmation of the delete dialog shown by ChooseCalendarFragment by starting a
 * DeleteCalendarTask for the stored calendar. When the task succeeds, it reads the importer and
 * fragment held here to remove tag holder events and clear the fragment's references to the
 * deleted calendar.
 */
package tk.beldavio.ical.calendarchooser;

import android.content.DialogInterface;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._import.tag.ImportHandler;

/**
 * OnClickListener executed when the deletion of a calendar is confirmed.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener
{
	final ChooseCalendarFragment fragment;

	final ImportHandler importer;

	final AndroidCalendar calendar;

	DeleteConfirmListener(final ChooseCalendarFragment fragment, final ImportHandler importer, final AndroidCalendar calendar)
	{
		this.fragment = fragment;
		this.importer = importer;
		this.calendar = calendar;
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, final int i)
	{
		// The task shows its progress in the fragment's loading panel.
		DeleteCalendarTask task = new DeleteCalendarTask(this, fragment.getActivity(),
														 fragment.getLoadingPanel());
		task.startTask(this.calendar);
	}

}
