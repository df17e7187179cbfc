/*
 * Pairs a calendar with a job, a name, a title, an enabled flag and a timestamp as an immutable
 * row. It sorts by name and then by the calendar's display name.
 */
package tk.beldavio.ical.model.caldav;

import tk.beldavio.ical.model.Job;

public class CalendarJobInfo implements Comparable<CalendarJobInfo>
{
	private CalendarInfo calendarInfo;

	private Job job;

	private long timestamp;

	private String name;

	private boolean enabled;

	private String title;



	public CalendarJobInfo(CalendarInfo calendarInfo, Job job, String name,
			String title, boolean enabled, long timestamp)
	{
		super();
		this.calendarInfo = calendarInfo;
		this.job = job;
		this.name = name;
		this.enabled = enabled;
		this.timestamp = timestamp;
		this.title = title;
	}



	public String getName()
	{
		return name;
	}



	public CalendarInfo getCalendarInfo()
	{
		return calendarInfo;
	}



	public long getTimestamp()
	{
		return timestamp;
	}



	public Job getJob()
	{
		return job;
	}



	public String getTitle()
	{
		return title;
	}



	public boolean isEnabled()
	{
		return enabled;
	}



	@Override
	public int compareTo(CalendarJobInfo another)
	{
		// name must be non-null on both sides. Equal names fall back to CalendarInfo.compareTo,
		// which orders by display name with null names treated as empty.
		int result = this.name.compareTo(another.name);
		if (result == 0)
		{
			return this.calendarInfo.compareTo(another.calendarInfo);
		}
		else
		{
			return result;
		}
	}
}
