/*
 * Calls CreateCalendarFragment.saveCalendar once the user confirms the dialog about modifying a
 * calendar that is not local; which button was pressed is not checked.
 */
package tk.beldavio.ical.calendarchooser;

import android.content.DialogInterface;

class SaveConfirmListener implements DialogInterface.OnClickListener
{
	final CreateCalendarFragment fragment;

	/**
	 * Constructor.
	 *
	 * @param fragment The Fragment.
	 */
	SaveConfirmListener(final CreateCalendarFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		this.fragment.saveCalendar();
	}

}
