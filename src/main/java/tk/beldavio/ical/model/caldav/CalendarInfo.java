/*
 * Holds the data of one CalDAV calendar (color, name, full URI, calendar home, access mode,
 * sharing, mail-to) plus transient server URL and credentials. Instances are built from a
 * CalDavCalendar through fromCalDavCalendar or fromWrappers, or from a delimited string through
 * fromString, which reads the layout that serialize writes. equals and hashCode use only the full
 * URI, compareTo orders by display name, and isSameAs compares color, name and access mode.
 * matchesCalendar and getRelativeUri strip the calendar home or, when it is null, the server URL,
 * so setServerUrl must be called first for calendars without a home.
 */
package tk.beldavio.ical.model.caldav;

import android.graphics.Color;
import android.text.TextUtils;

import de.ralrenor.sardine.model.caldav.CalDavCalendar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalendarInfo implements Serializable, Comparable<CalendarInfo>
{
	public static enum ACCESS_MODE
	{
		/**
		 * The flag gives whether writing is allowed; UNKOWN counts as writable, so a calendar
		 * whose mode was never read is treated like READ_WRITE.
		 */
		UNKOWN(true), READ_ONLY(false), READ_WRITE(true), READ_ONLY_FORCED(false);

		private boolean canWrite;



		private ACCESS_MODE(boolean canWrite)
		{
			this.canWrite = canWrite;
		}



		public boolean getCanWrite()
		{
			return canWrite;
		}
	}

	private static final long serialVersionUID = -4163999362279843025L;



	/**
	 * Maps the remote write flag onto READ_WRITE or READ_ONLY; server URL and credentials are left
	 * unset.
	 */
	public static CalendarInfo fromCalDavCalendar(CalDavCalendar calendar)
	{
		CalendarInfo calendarInfo = new CalendarInfo();
		calendarInfo.color = calendar.getCalendarColor();
		calendarInfo.displayName = calendar.getDisplayName();
		calendarInfo.fullUri = calendar.getFullUrl();
		calendarInfo.calendarHome = calendar.getBaseUrl();
		calendarInfo.accessMode = calendar.isCanWrite() ? ACCESS_MODE.READ_WRITE : ACCESS_MODE.READ_ONLY;
		calendarInfo.isShared = calendar.isShared();
		calendarInfo.mailTo = calendar.getMailTo();
		return calendarInfo;
	}

	private String color;

	private String displayName;

	private String fullUri;

	private String calendarHome;

	/**
	 * UNKOWN is the default, so a string from fromString without a fifth field stays writable.
	 */
	private ACCESS_MODE accessMode = ACCESS_MODE.UNKOWN;

	private boolean isShared;

	private String mailTo;

	/**
	 * These three transient fields are also left out of serialize, so they must be set again after
	 * either form of restore.
	 */
	private transient String serverUrl;

	private transient String username;

	private transient String password;



	public String getServerUrl()
	{
		return serverUrl;
	}



	public void setColor(String color)
	{
		this.color = color;
	}



	public String getColor()
	{
		return color;
	}



	public void setFullUri(String fullUri)
	{
		this.fullUri = fullUri;
	}



	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Requires the exact class rather than instanceof, and only fullUri decides equality,
		// matching hashCode.
		if (CalendarInfo.class != obj.getClass())
		{
			return false;
		}

		CalendarInfo other = (CalendarInfo) obj;
		if (fullUri == null)
		{
			if (other.fullUri != null)
			{
				return false;
			}
		}
		else if (!fullUri.equals(other.fullUri))
		{
			return false;
		}
		return true;
	}



	public void setPassword(String password)
	{
		this.password = password;
	}



	public void setUsername(String username)
	{
		this.username = username;
	}



	public String getPassword()
	{
		return password;
	}



	/**
	 * Always writes five fields with null ones left empty; commas in the name become %2C, and the
	 * access mode is written as its ordinal, e.g. color "#FF0000", name "Work, Home", separator
	 * ";", nothing else set and mode UNKOWN gives "#FF0000;Work%2C Home;;;0".
	 */
	public String serialize(String seperator)
	{
		StringBuilder calInfo = new StringBuilder();

		if (color != null)
		{
			calInfo.append(color);
		}
		calInfo.append(seperator);
		if (displayName != null)
		{
			if (displayName.contains(","))
			{
				calInfo.append(displayName.replace(",", "%2C"));
			}
			else
			{
				calInfo.append(displayName);
			}
		}
		calInfo.append(seperator);
		if (fullUri != null)
		{
			calInfo.append(fullUri);
		}
		calInfo.append(seperator);
		if (calendarHome != null)
		{
			calInfo.append(calendarHome);
		}

		calInfo.append(seperator);
		if (accessMode != null)
		{
			calInfo.append(accessMode.ordinal());
		}
		return calInfo.toString();
	}



	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fullUri == null) ? 0 : fullUri.hashCode());
		return result;
	}



	public String getRelativeUri()
	{
		String caldavPath;
		if (calendarHome != null)
		{
			// replace removes every occurrence of the prefix, not just a leading one.
			caldavPath = fullUri.replace(calendarHome, "");
		}
		else
		{
			caldavPath = fullUri.replace(serverUrl, "");
		}

		if (caldavPath.startsWith(":"))
		{
			caldavPath = caldavPath.replaceFirst(":[0-9]+", "");
		}
		return caldavPath;
	}



	public String getUsername()
	{
		return username;
	}



	public boolean isShared()
	{
		return isShared;
	}



	@Override
	public String toString()
	{
		return "CalendarInfo [color=" + color + ", displayName=" + displayName
				+ ", fullUri=" + fullUri + "]";
	}



	@Override
	public int compareTo(CalendarInfo another)
	{
		// Null names compare as empty strings, so unnamed calendars sort first.
		String str1 = displayName == null ? "" : displayName;
		String str2 = another.displayName == null ? "" : another.displayName;

		return str1.compareTo(str2);
	}



	public String getCalendarHome()
	{
		return calendarHome;
	}



	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}



	public String getDisplayName()
	{
		return displayName;
	}



	public String getFullUri()
	{
		return fullUri;
	}



	public int getColorInt()
	{
		// Empty or unparsable colors fall back to Color.BLUE instead of throwing.
		if (!TextUtils.isEmpty(color))
		{
			try
			{
				return Color.parseColor(color);
			}
			catch (Exception e)
			{
			}
		}
		return Color.BLUE;
	}



	public boolean matchesCalendar(CalendarInfo calendarInfo)
	{
		String relativeUri = getRelativeUri();
		String comparableRelativeUri = calendarInfo.getRelativeUri();

		boolean hasCalendarHome = !TextUtils.isEmpty(calendarHome);
		boolean comparableHasCalendarHome = !TextUtils
				.isEmpty(calendarInfo.calendarHome);

		if ((hasCalendarHome && comparableHasCalendarHome)
				|| (!hasCalendarHome && !comparableHasCalendarHome))
		{
			return TextUtils.equals(comparableRelativeUri, relativeUri);
		}
		else
		{
			if (relativeUri.contains(comparableRelativeUri))
			{
				return true;
			}
			else if (comparableRelativeUri.contains(relativeUri))
			{
				return true;
			}
		}
		return false;
	}



	public void setCalendarHome(String calendarHome)
	{
		this.calendarHome = calendarHome;
	}



	public void setServerUrl(String serverUrl)
	{
		this.serverUrl = serverUrl;
	}



	public static CalendarInfo fromString(String calendarInfoString, String seperator)
	{
		// The -1 limit keeps trailing empty fields so indexes line up with serialize; fields 0 to
		// 2 must be present, while 3 and 4 are optional. The separator is treated as a regular
		// expression.
		String[] calendarInfoArray = calendarInfoString.split(seperator, -1);
		CalendarInfo info = new CalendarInfo();
		if (!TextUtils.isEmpty(calendarInfoArray[0]))
		{
			info.color = calendarInfoArray[0];
		}
		if (!TextUtils.isEmpty(calendarInfoArray[1]))
		{
			if (calendarInfoArray[1].contains("%2C"))
			{
				info.displayName = calendarInfoArray[1].replace("%2C", ",");
			}
			else
			{
				info.displayName = calendarInfoArray[1];
			}
		}
		if (!TextUtils.isEmpty(calendarInfoArray[2]))
		{
			info.fullUri = calendarInfoArray[2];
		}
		if (calendarInfoArray.length > 3 && !TextUtils.isEmpty(calendarInfoArray[3]))
		{
			info.calendarHome = calendarInfoArray[3];
		}
		if (calendarInfoArray.length > 4 && !TextUtils.isEmpty(calendarInfoArray[4]))
		{
			try
			{
				// A non-numeric or out-of-range ordinal throws and is then read as a boolean, e.g.
				// "true" gives READ_WRITE, while "7" or "false" gives READ_ONLY.
				info.accessMode = ACCESS_MODE.values()[Integer
						.parseInt(calendarInfoArray[4])];
			}
			catch (Exception e)
			{
				// access mode stored as a boolean
				info.accessMode = Boolean.parseBoolean(calendarInfoArray[4]) ? ACCESS_MODE.READ_WRITE
						: ACCESS_MODE.READ_ONLY;
			}
		}
		return info;
	}



	public String getMailTo()
	{
		return mailTo;
	}



	public static List<CalendarInfo> fromWrappers(List<CalDavCalendarWrapper> calendars)
	{
		List<CalendarInfo> infos = new ArrayList<>(calendars.size());
		for (CalDavCalendarWrapper wrapper : calendars)
		{
			infos.add(fromCalDavCalendar(wrapper.getCalendar()));
		}
		return infos;
	}



	public boolean isSameAs(CalendarInfo info)
	{
		if (info == null)
		{
			return false;
		}
		boolean equals = TextUtils.equals(getColor(), info.getColor());
		if (!equals)
		{
			return false;
		}
		equals = TextUtils.equals(getDisplayName(), info.getDisplayName());
		if (!equals)
		{
			return false;
		}
		// Only this object's READ_ONLY_FORCED skips the access-mode check, so a forced entry still
		// matches a remote READ_WRITE one.
		if (accessMode == ACCESS_MODE.READ_ONLY_FORCED)
		{
			return true;
		}
		if (accessMode != info.accessMode)
		{
			return false;
		}
		return true;
	}



	public ACCESS_MODE getAccessMode()
	{
		return accessMode;
	}



	public void setAccessMode(ACCESS_MODE accessMode)
	{
		this.accessMode = accessMode;
	}

}
