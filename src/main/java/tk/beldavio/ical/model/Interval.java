package tk.beldavio.ical.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

/**
 * A sync schedule made of the active weekdays, a daily time window and the minimum gap between
 * syncs. Its text form is the 13 comma-separated fields written by toString and read back by
 * parse.
 */
public class Interval implements Serializable {

	/**
	 * When non-zero, computeNextSync treats this instant as "now" instead of the clock. It is
	 * shared by all instances, and isActiveNow does not use it.
	 */
	public static long overrideTimeMillis = 0;

	private Calendar createCalendar() {
		Calendar calendar = Calendar.getInstance();
		if(overrideTimeMillis != 0) {
			calendar.setTimeInMillis(overrideTimeMillis);
		}
		return calendar;
	}

	public void setDay(boolean active, int day) {
		// day is 0 for Sunday through 6 for Saturday. Any other value throws
		// ArrayIndexOutOfBoundsException.
		this.days[day] = active;
	}
	public boolean[] getDays() {
		return days;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}
	public int getFromMinute() {
		return fromMinute;
	}

	public long getInterval() {
		return interval;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (Interval.class != obj.getClass())
			return false;
		Interval other = (Interval) obj;
		if (!Arrays.equals(days, other.days))
			return false;
		if (fromHour != other.fromHour)
			return false;
		if (fromMinute != other.fromMinute)
			return false;
		if (interval != other.interval)
			return false;
		if (toHour != other.toHour)
			return false;
		if (toMinute != other.toMinute)
			return false;
		if (wlanOnly != other.wlanOnly)
			return false;
		return true;
	}

	private static final long serialVersionUID = -3126968704581425712L;
	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(Interval.class.getName());

	// Interval between execution of the syncing
	private long interval;

	// Allowed days on which the currentTime is allowed to sync: Sunday->Saturday
	private boolean[] days = new boolean[7];

	// Minutes and Hours when to sync (e.g. only sync between 11:00 and 13:00)
	private int fromMinute;
	private int fromHour;
	private int toMinute;
	private int toHour;
	private boolean wlanOnly;

	public long getIntervalSeconds() {
		// Truncates, e.g. 90500 ms gives 90.
		return interval / 1000;
	}

	public int getToHour() {
		return toHour;
	}

	public int getToMinute() {
		return toMinute;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(days);
		result = prime * result + fromHour;
		result = prime * result + fromMinute;
		result = prime * result + (int) (interval ^ (interval >>> 32));
		result = prime * result + toHour;
		result = prime * result + toMinute;
		result = prime * result + (wlanOnly ? 1231 : 1237);
		return result;
	}

	public boolean hasAnyDay() {
		boolean anyDayActive = false;
		for(boolean day : days) {
			if(day) {
				anyDayActive = true;
				break;
			}
		}
		return anyDayActive;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < days.length; i++) {
			sb.append((days[i] ? 1 : 0) + ",");
		}
		sb.append(fromHour + ",");
		sb.append(fromMinute + ",");
		sb.append(toHour + ",");
		sb.append(toMinute + ",");
		sb.append(interval + ",");
		sb.append((wlanOnly ? 1 : 0));

		return sb.toString();
	}

	/**
	 * Moves the calendar to the window start only when it is at or before that start and not past
	 * the window end. Otherwise it leaves the calendar unchanged and returns false.
	 */
	private boolean alignToWindowStart(Calendar calendar) {
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		if(hour > toHour) {
			return false;
		}
		if (hour == toHour) {
			if(minute > toMinute) {
				return false;
			}
		}
		if(hour > fromHour) {
			return false;
		}
		if (hour == fromHour) {
			if(minute > fromMinute) {
				return false;
			}
		}

		calendar.set(Calendar.HOUR_OF_DAY, fromHour);
		calendar.set(Calendar.MINUTE, fromMinute);
		return true;
	}

	/**
	 * Parses the interval from an string
	 *
	 * @param representation
	 * @return the interval built from the string
	 */
	public static Interval parse(String representation) {
		Interval i = new Interval();

		// Field order: seven day flags from Sunday, fromHour, fromMinute, toHour, toMinute,
		// interval in ms, wlanOnly. Fewer than 13 fields throws ArrayIndexOutOfBoundsException,
		// and a non-number throws NumberFormatException.
		String[] split = representation.split(",");
		for (int j = 0; j < 7; j++) {
			i.days[j] = parseBoolAt(j, split);
		}
		i.fromHour = parseIntAt(7, split);
		i.fromMinute = parseIntAt(8, split);
		i.toHour = parseIntAt(9, split);
		i.toMinute = parseIntAt(10, split);
		i.interval = parseLongAt(11, split);
		i.wlanOnly = parseBoolAt(12, split);

		return i;
	}

	private static int parseIntAt(int day, String[] split){
		return Integer.parseInt(split[day]);
	}

	private static long parseLongAt(int day, String[] split){
		return Long.parseLong(split[day]);
	}

	private static boolean parseBoolAt(int day, String[] split){
		// Only the value 1 counts as true; 0, 2 or -1 are false.
		return parseIntAt(day, split) == 1;
	}

	/**
	 * Builds an interval for the given period, rounded up to steps of 30 minutes
	 *
	 * @return the interval for the period
	 */
	public static Interval ofPeriod(long milliseconds) {
		// Rounds up to the next half hour for periods up to 5.5 hours, e.g. 45 minutes gives
		// 3,600,000 ms. Zero or negative input gives interval 0.
		for (int i = 0; i < 12; i++) {
			if (milliseconds <= i * 30 * 60 * 1000) {
				return Interval.parse("1,1,1,1,1,1,1,00,00,23,59," + (i * 30 * 60 * 1000) + ",0");
			}
		}

		// Periods up to a day get every day with interval 0, which computeNextSync turns into at
		// most one sync per day. Longer periods sync on Monday, Wednesday and Friday only.
		if (milliseconds <= 24 * 60 * 60 * 1000) {
			return Interval.parse("1,1,1,1,1,1,1,00,00,23,59,0,0");
		}
		return Interval.parse("0,1,0,1,0,1,0,00,00,23,59,0,0");
	}

	/**
	 * Checks whether the current time lies on an active day within the time window
	 *
	 */
	public boolean isActiveNow() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		if (!hasAnyDay()) {
			return false;
		}
		// Calendar.SUNDAY is 1, so subtracting 1 maps onto the Sunday-first array.
		if (!days[c.get(Calendar.DAY_OF_WEEK) - 1]) {
			return false;
		}

		int time = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		int from = fromHour * 60 + fromMinute;
		int to = toHour * 60 + toMinute;

		// Both window ends are inclusive, at minute precision.
		if (time < from || time > to) {
			return false;
		}

		return true;
	}

	/**
	 * Computes the next sync time (of this interval)
	 * based on the latest successful sync time and the
	 * sync interval setting.
	 *
	 * By default it computes the nearest upcomming time
	 * within the constraints of the interval
	 *
	 * @param lastSyncInMillis the time of the last sync in Milliseconds
	 *
	 * @return the next time to sync in Milliseconds
	 */
	public long computeNextSync(long lastSyncInMillis) {
		// 0 means no sync can be scheduled because no day is active.
		if(!hasAnyDay()) {
			return 0;
		}

		Calendar cal = createCalendar();
		Calendar lastSyncAt = Calendar.getInstance();
		lastSyncAt.setTimeInMillis(lastSyncInMillis);

		logger.debug("Last sync: {}/Now: {}", lastSyncAt.getTime(), cal.getTime());

		// First, respect the interval since the last sync
		adjustForInterval(lastSyncAt, cal);

		// Next compute the next upcomming sync, if sync may not be executed at this point
		for (int i = 0; i < 7; i++) {
			// Seven passes cover a full week, and hasAnyDay has ensured an active day falls within
			// it.
			skipDisabledDays(cal);

			if (isInWindow(cal)) {
				break;
			} else {
				// Before the window: move to its start and check again
				if (alignToWindowStart(cal) && isInWindow(cal)) {
					break;
				}
			}
			// Reached when the time is past the window end or the window is empty (start after
			// end), so the next day is tried at its window start.
			advanceOneDay(cal);
		}

		return cal.getTimeInMillis();
	}

	private void adjustForInterval(Calendar lastSyncAt, Calendar now) {
		// When the interval equals zero and the last sync was today
		// then do a synchronization for the upcomming day
		if (interval == 0 && lastSyncAt.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& lastSyncAt.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
			// Interval 0 allows one sync per day, so a sync already done today moves the next one
			// to tomorrow.
			advanceOneDay(now);
		} else {
			// A full interval has not yet passed since the last sync, so wait until it has. For
			// example, last sync 10:00, interval 3,600,000 and now 10:20 give 11:00.
			if (now.getTimeInMillis() - interval < lastSyncAt.getTimeInMillis()) {
				now.setTimeInMillis(lastSyncAt.getTimeInMillis() + interval);
			}
		}
	}

	private void advanceOneDay(Calendar calendar) {
		String before = calendar.getTime().toString();
		// Setting the window start before adding the day lands on the next day's window start.
		// Seconds and milliseconds are kept.
		calendar.set(Calendar.HOUR_OF_DAY, fromHour);
		calendar.set(Calendar.MINUTE, fromMinute);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		logger.debug("Increased calendar from: {} to: {}", before, calendar.getTime());
	}

	private void skipDisabledDays(Calendar calendar) {
		int currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		for (int i = 0; i < days.length; i++) {
			// Advances at most seven days and stops on the first active day.
			if (!days[(currentDay + i) % 7]) {
				advanceOneDay(calendar);
			} else {
				return;
			}
		}
	}

	private boolean isInWindow(Calendar calendar) {
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		if(hour > toHour) {
			return false;
		}
		if (hour == toHour) {
			if(minute > toMinute) {
				return false;
			}
		}
		if(hour < fromHour) {
			return false;
		}
		if (hour == fromHour ) {
			if(minute < fromMinute) {
				return false;
			}
		}

		return true;
	}

	public int getFromHour() {
		return this.fromHour;
	}


	public void setFrom(int fromHour, int fromMinute) {
		this.fromHour = fromHour;
		this.fromMinute = fromMinute;
	}

	public void setTo(int toHour, int toMinute) {
		this.toHour = toHour;
		this.toMinute = toMinute;
	}
}
