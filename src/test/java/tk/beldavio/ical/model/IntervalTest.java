package tk.beldavio.ical.model;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntervalTest {

	/** 2024-06-<day> hour:minute local time; 10 June 2024 is a Monday. */
	private static long at(int day, int hour, int minute) {
		return new GregorianCalendar(2024, Calendar.JUNE, day, hour, minute).getTimeInMillis();
	}

	@After
	public void tearDown() {
		Interval.overrideTimeMillis = 0;
	}

	@Test
	public void nextSyncKeepsTheGapAndTheAllowedDaysAndHours() {
		// Mondays and Wednesdays, 08:00 to 18:00, at least an hour apart
		Interval interval = Interval.parse("0,1,0,1,0,0,0,8,0,18,0,3600000,0");
		Interval.overrideTimeMillis = at(10, 10, 20);
		assertEquals(at(10, 11, 0), interval.computeNextSync(at(10, 10, 0)));
		// after the window: the next allowed day at its start
		Interval.overrideTimeMillis = at(10, 18, 30);
		assertEquals(at(12, 8, 0), interval.computeNextSync(at(10, 17, 0)));
		// before the window of an allowed day: that day's start
		Interval.overrideTimeMillis = at(12, 6, 0);
		assertEquals(at(12, 8, 0), interval.computeNextSync(at(10, 17, 0)));
	}

	@Test
	public void noGapMeansOnceADay() {
		Interval daily = Interval.ofPeriod(24 * 3600000L);
		Interval.overrideTimeMillis = at(10, 12, 0);
		assertEquals(at(11, 0, 0), daily.computeNextSync(at(10, 9, 0)));
		assertEquals(at(10, 12, 0), daily.computeNextSync(at(9, 9, 0)));
		// a sync a year ago, on the same day of the year, is not today's
		long yearAgo = new GregorianCalendar(2023, Calendar.JUNE, 11, 9, 0).getTimeInMillis();
		assertEquals(at(10, 12, 0), daily.computeNextSync(yearAgo));
	}
}
