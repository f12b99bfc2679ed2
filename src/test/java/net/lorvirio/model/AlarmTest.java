package net.lorvirio.model;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/** When an alarm rings next: the rule that every scheduling rests on. */
public class AlarmTest {

	private static Calendar midnightIn(int days) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c;
	}

	@Test
	public void passedTimeMovesToNextRepeatDayOrTomorrow() {
		Alarm a = new Alarm();
		// Monday is bit 0: today's bit only, at a time that has passed today.
		a.setRepeat(1 << ((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7));
		assertEquals(midnightIn(7).getTimeInMillis(), a.getNextAlarm().getTimeInMillis());

		boolean[] tomorrowOnly = new boolean[7];
		tomorrowOnly[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 6) % 7] = true;
		a.setRepeat(0);
		a.setRepeatFromArray(tomorrowOnly);
		assertEquals(midnightIn(1).getTimeInMillis(), a.getNextAlarm().getTimeInMillis());

		a.setRepeat(0);
		assertEquals(midnightIn(1).getTimeInMillis(), a.getNextAlarm().getTimeInMillis());
	}
}
