/*
 * Turns alarm values into display strings, parses stored date strings, and converts a weekly
 * repeat mask between an int and a seven-element boolean array where bit i matches index i. The
 * formatters are shared static instances using the default locale.
 */
package net.lorvirio.helper;

import android.content.Context;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.lorvirio.activity.R;

public class FormatHelper {

	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private final static DateFormat histFormat = new SimpleDateFormat("EEE, MMM dd");
	private final static DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final DecimalFormat df = new DecimalFormat("#.##");

	/**
	 * time is in seconds: below 60 it is shown as seconds, otherwise as minutes with up to two
	 * decimals, so 90 gives 1.5.
	 */
	public static String getWakeTime(int time, Context context) {
		if (time < 60) {
			return time + " " + context.getString(R.string.netAlarm_wake_seconds);
		} else {
			double m = time / (double) 60;
			return df.format(m) + " " + context.getString(R.string.netAlarm_wake_minutes);
		}
	}

	/**
	 * Reparses a stored date-time string into a bracketed weekday, month and day label; returns
	 * null when parsing fails.
	 */
	public static String getWakeDate(String date) {
		String d = null;
		try {
			// format pobrany
			Date da = iso8601Format.parse(date);
			// format do wyświetlin
			d = "[" + histFormat.format(da) + "]";
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}

	public static String makeTime(int h, int m) {
		// Zero-pads each part to two digits, so (7, 5) gives 07:05.
		return ((h < 10) ? "0" + h : h) + ":" + ((m < 10) ? "0" + m : m);
	}

	public static String getRepeatDays(Context c, String[] day, int repeat) {
		String rep = "";
		// check repeat number
		if (repeat < 0 || repeat > 127) {
			rep = "Invalid";
			return rep;
		}
		// if is repetable
		if (repeat == 0) {
			// once aloud
			rep = c.getString(R.string.netAlarmAdd_layout_repeatbtn);
		} else if (repeat == 127) {
			// every day
			rep = c.getString(R.string.netAlarm_alldays);
		} else if (repeat == 31) {
			// week days
			rep = c.getString(R.string.netAlarm_weekdays);
		} else if (repeat == 96) {
			// weekends
			rep = c.getString(R.string.netAlarm_weekend);
		} else {
			// selected days
			boolean[] bo = FormatHelper.makeBooleanFromInt(repeat);
			// day must have at most seven entries; mask 5 sets bits 0 and 2 and yields day[0] and
			// day[2], each followed by a space.
			for (int i = 0; i < day.length; i++) {
				if (bo[i]) {
					rep = rep + day[i] + " ";
				}
			}
		}
		return rep;
	}

	public static Date getDate(String date) {
		Date d = null;
		try {
			// pobrany format
			d = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Null when the string is not in yyyy-MM-dd form.
		return d;
	}

	public static boolean[] makeBooleanFromInt(int k) {
		boolean[] rep = new boolean[7];
		for (int i = 0; i < rep.length; i++) {
			// Only bits 0 to 6 of k are read; higher bits are ignored.
			rep[i] = (((k >> i) & 1) == 1);
		}
		return rep;
	}

	public static int makeIntFromBoolean(boolean[] array) {
		int k = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i]) {
				// Inverse of makeBooleanFromInt for seven elements; {true, false, true} sums 1 + 4
				// = 5.
				k += (int) Math.pow(2, i);
			}
		}
		return k;
	}
}
