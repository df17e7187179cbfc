/*
 * Wraps a CalendarInfo with flags that tell whether it matched a calendar on the other side and
 * whether it is still valid. mergeConnections builds a combined list from local and existing
 * entries using CalendarInfo.matchesCalendar. compareTo then orders entries connected first, then
 * valid, then by display name.
 */
package tk.beldavio.ical.model.caldav;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tk.beldavio.ical.model.caldav.CalendarInfo.ACCESS_MODE;

public class ConnectionWrapper implements Comparable<ConnectionWrapper>, Serializable
{

	private CalendarInfo info;

	private boolean isConnected = false;

	private boolean isValid = true;

	/**
	 * Captured once in the constructor; later access-mode changes on info, such as those in
	 * mergeConnections, do not update it.
	 */
	private ACCESS_MODE remoteAccessLevel;



	public ConnectionWrapper(CalendarInfo info)
	{
		super();
		this.info = info;
		this.remoteAccessLevel = info.getAccessMode();
	}



	private void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}



	public ACCESS_MODE getRemoteAccessLevel()
	{
		return remoteAccessLevel;
	}



	public boolean isConnected()
	{
		return isConnected;
	}



	public boolean isValid()
	{
		return isValid;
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
		if (ConnectionWrapper.class != obj.getClass())
		{
			return false;
		}
		ConnectionWrapper other = (ConnectionWrapper) obj;
		// Both flags and the info's full URI take part, matching hashCode.
		if (isConnected != other.isConnected)
		{
			return false;
		}
		if (isValid != other.isValid)
		{
			return false;
		}
		if (info == null)
		{
			if (other.info != null)
			{
				return false;
			}
		}
		else if (!info.equals(other.info))
		{
			return false;
		}
		return true;
	}



	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = (info == null) ? 0 : info.hashCode();
		result = prime * result + (isConnected ? 1 : 0);
		result = prime * result + (isValid ? 1 : 0);
		return result;
	}



	public static List<ConnectionWrapper> mergeConnections(List<ConnectionWrapper> existing,
			List<ConnectionWrapper> local, boolean takeLocalAccessLevel)
	{
		List<ConnectionWrapper> merged = new ArrayList<>();
		// Each local item is added in input order. Every existing item that matches it marks it
		// connected, overwrites its access mode when the flag is set, and is removed from the
		// caller's existing list. E.g. local [A,B] and existing [A',C], where A' matches A, gives
		// [A connected, B, C invalid], and existing is left as [C].
		for (ConnectionWrapper item : local)
		{
			Iterator<ConnectionWrapper> iter = existing.iterator();
			merged.add(item);
			while (iter.hasNext())
			{
				ConnectionWrapper synced = iter.next();
				if (synced.info.matchesCalendar(item.info))
				{
					item.setConnected(true);

					if (takeLocalAccessLevel)
					{
						item.info.setAccessMode(synced.getInfo().getAccessMode());
					}

					iter.remove();
				}
			}
		}

		// Existing entries with no local match are appended as connected but invalid, so compareTo
		// puts them after the valid connected ones.
		for (ConnectionWrapper item : existing)
		{
			item.isValid = false;
			item.isConnected = true;
			merged.add(item);
		}
		return merged;
	}



	@Override
	public int compareTo(ConnectionWrapper another)
	{
		if (this.isConnected && !another.isConnected)
		{
			return -1;
		}
		else if (!this.isConnected && another.isConnected)
		{
			return 1;
		}
		else
		{
			if (this.isValid && !another.isValid)
			{
				return -1;
			}
			else if (!this.isValid && another.isValid)
			{
				return 1;
			}
			else
			{
				return info.compareTo(another.info);
			}
		}
	}



	public CalendarInfo getInfo()
	{
		return info;
	}



	public static List<ConnectionWrapper> fromCalendarInfos(List<CalendarInfo> calendars)
	{
		// A null input gives an empty list rather than null.
		List<ConnectionWrapper> connections = new ArrayList<>(calendars == null ? 0
				: calendars.size());
		if (calendars == null)
		{
			return connections;
		}
		for (CalendarInfo info : calendars)
		{
			connections.add(new ConnectionWrapper(info));
		}
		return connections;
	}

}
