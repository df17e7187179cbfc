/*
 * Pairs a CalDAV calendar with an optional account so that lists of calendars can be sorted.
 * Calendars with an account come before those without, and each group is ordered by display name.
 */
package tk.beldavio.ical.model.caldav;

import android.accounts.Account;

import de.ralrenor.sardine.model.caldav.CalDavCalendar;

import java.io.Serializable;

public class CalDavCalendarWrapper implements Comparable<CalDavCalendarWrapper>, Serializable
{
	private CalDavCalendar calendar;

	/**
	 * Transient, so Java serialization drops it, and a restored wrapper has no account and sorts
	 * after wrappers that have one.
	 */
	private transient Account account;



	public CalDavCalendarWrapper(CalDavCalendar calendar, Account account)
	{
		super();
		this.calendar = calendar;
		this.account = account;
	}



	public CalDavCalendar getCalendar()
	{
		return calendar;
	}



	@Override
	public String toString()
	{
		return "CalDavCalendarWrapper [calendar=" + calendar + ", account="
				+ account + "]";
	}



	@Override
	public int compareTo(CalDavCalendarWrapper another)
	{
		// When both accounts are set or both are null, display names decide the order; otherwise
		// the one with an account is first, e.g. this without an account against one with an
		// account returns 1.
		if (account == null && another.account == null
				|| (account != null && another.account != null))
		{
			return calendar.getDisplayName().compareTo(
					another.calendar.getDisplayName());
		}
		else
		{
			return account == null ? 1 : -1;
		}
	}
}
