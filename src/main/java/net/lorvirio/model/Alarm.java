package net.lorvirio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class Alarm implements Parcelable {

	private int id;
	private String name;
	private int hours;
	private int minutes;
	private boolean enabled;
	/**
	 * mask[i] equals 1 << i, so mask[0] is Monday's bit and mask[6] is Sunday's.
	 */
	private int repeat;				// Bitwise literal for day of week, offset so MON=0 and SUN=6
	private static final int[] mask = { 0x0001, 0x0002, 0x0004, 0x0008, 0x0010, 0x0020, 0x0040 };
	private int category;
	private int emergency;
	private boolean twit;
	private int snooze;

	public Alarm() {
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the houres
	 */
	public int getHours() {
		return hours;
	}

	/**
	 * @param houres the houres to set
	 */
	public void setHours(int houres) {
		this.hours = houres;
	}

	/**
	 * @return the minutes
	 */
	public int getMinutes() {
		return minutes;
	}

	/**
	 * @param minutes the minutes to set
	 */
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return the repeat
	 */
	public int getRepeat() {
		return this.repeat;
	}

	/**
	 * @param repeat the repeat to set
	 */
	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public boolean[] getRepeatAsArray() {
		boolean[] rep = new boolean[7];
		for (int i = 0; i < rep.length; i++) {
			rep[i] = isSet(i);
		}
		return rep;
	}

	public void setRepeatFromArray(boolean[] rep) {
		for (int i = 0; i < rep.length; i++) {
			if (rep[i] && !isSet(i)) {
				this.repeat |= mask[i];
			} else if (!rep[i] && isSet(i)) {
				// XOR clears the bit here only because isSet has just shown it is set.
				this.repeat ^= mask[i];
			}
		}
	}

	/**
	 * @param day day index, MON=0 and SUN=6
	 * @return whether the alarm repeats on that day
	 */
	private boolean isSet(int day) {
		return ((repeat >> day) & 1) == 1;
	}

	/**
	 * Gets next alarm from current time
	 */
	public Calendar getNextAlarm() {
		Calendar next = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		next.setTimeInMillis(now.getTimeInMillis());
		next.set(Calendar.HOUR_OF_DAY, hours);
		next.set(Calendar.MINUTE, minutes);
		next.set(Calendar.SECOND, 0);
		// The millisecond field carries the id, so two alarms set for the same minute get distinct
		// trigger times. Calendar is lenient by default, so an id of 1000 or more spills into the
		// seconds.
		next.set(Calendar.MILLISECOND, id);
		// Maps Calendar's SUN=1..SAT=7 onto MON=0..SUN=6, e.g. MON 2 gives (2+5)%7 = 0 and SUN 1
		// gives 6.
		int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Calendar: SUN = 1, MON = 2, etc
		int dayCount = 0;
		if (repeat != 0) {
			for (; dayCount < 7; dayCount++) {
				int day = (today + dayCount) % 7;
				// Today counts only if its time has not yet passed. If today is the only set day
				// and its time has passed, the loop ends at 7 and the alarm moves to the same day
				// next week.
				if (isSet(day) && (day != today || !next.before(now))) {
					break;
				}
			}
			next.add(Calendar.DAY_OF_WEEK, dayCount);
		} else {
			if (!next.after(now)) {
				// A one-shot alarm whose time has passed, or is exactly now, moves to tomorrow.
				// Leniency carries day 31 + 1 into the next month.
				next.set(Calendar.DAY_OF_MONTH, next.get(Calendar.DAY_OF_MONTH) + 1);
			}
		}
		return next;
	}

	/**
	 * @return the category
	 */
	public int getCategory() {
		return category;
	}

	/**
	 * @param category the category to set
	 */
	public void setCategory(int category) {
		this.category = category;
	}

	/**
	 * @return the emergency
	 */
	public int getEmergency() {
		return emergency;
	}

	/**
	 * @param emergency the emergency to set
	 */
	public void setEmergency(int emergency) {
		this.emergency = emergency;
	}

	/**
	 * @return the twit
	 */
	public boolean isTwit() {
		return twit;
	}

	/**
	 * @param twit the twit to set
	 */
	public void setTwit(boolean twit) {
		this.twit = twit;
	}

	/**
	 * @return the snooze
	 */
	public int getSnooze() {
		return snooze;
	}

	/**
	 * @param snooze the snooze to set
	 */
	public void setSnooze(int snooze) {
		this.snooze = snooze;
	}

	/**
	 * compare alarm
	 */
	public boolean compare(Alarm a) {
		// id is left out of the comparison. name may be null on either side, but a itself must not
		// be null.
		return this.hours == a.hours &&
				this.minutes == a.minutes &&
				this.enabled == a.enabled &&
				this.category == a.category &&
				this.repeat == a.repeat &&
				this.twit == a.twit &&
				(this.name == null ? a.name == null : this.name.equals(a.name)) &&
				this.snooze == a.snooze &&
				this.emergency == a.emergency;
	}

	/**
	 * Need restart alarm
	 */
	public static boolean needRestart(Alarm from, Alarm to) {
		// Changes to name or snooze alone do not require rescheduling.
		return to.hours != from.hours ||
				to.minutes != from.minutes ||
				to.enabled != from.enabled ||
				to.category != from.category ||
				to.repeat != from.repeat ||
				to.twit != from.twit ||
				to.emergency != from.emergency;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Alarm(Parcel in) {
		// Fields must be read in exactly the order writeToParcel writes them.
		id = in.readInt();
		name = in.readString();
		hours = in.readInt();
		minutes = in.readInt();
		enabled = in.readInt() == 1;
		repeat = in.readInt();
		category = in.readInt();
		emergency = in.readInt();
		snooze = in.readInt();
		twit = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(hours);
		dest.writeInt(minutes);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(repeat);
		dest.writeInt(category);
		dest.writeInt(emergency);
		dest.writeInt(snooze);
		dest.writeInt(twit ? 1 : 0);
	}

	public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
		@Override
		public Alarm createFromParcel(Parcel in) {
			return new Alarm(in);
		}

		@Override
		public Alarm[] newArray(int size) {
			return new Alarm[size];
		}
	};
}
