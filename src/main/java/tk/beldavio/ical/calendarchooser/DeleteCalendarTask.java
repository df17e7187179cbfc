package tk.beldavio.ical.calendarchooser;

import android.app.Activity;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;

/**
 * Task used to delete a calendar.
 */
class DeleteCalendarTask extends tk.beldavio.ical.tasks.DeleteCalendarTask
{
	/**
	 * The confirm listener passed to the constructor.
	 */
	final DeleteConfirmListener parent;

	/**
	 * Constructor.
	 *
	 * @param parent        Listener of the confirm dialog which starts this task.
	 * @param context       Context
	 * @param loadingLayout Layout where the loading circle is being shown.
	 */
	DeleteCalendarTask(final DeleteConfirmListener parent,
														 final Activity context,
														 final LoadingPanelView loadingLayout)
	{
		super(context, loadingLayout);

		this.parent = parent;
	}

	/**
	 * Runs super first. Only a positive result counts as a deletion; otherwise the importer and
	 * the fragment's calendar references are left untouched.
	 */
	@Override
	protected void onSuccess(final Integer result)
	{
		super.onSuccess(result);

		if (result > 0)
		{
			this.parent.importer.removeTagHolderEvents();
			this.parent.fragment.handleCalendarDeleted(this.parent.calendar);
		}
	}
}
