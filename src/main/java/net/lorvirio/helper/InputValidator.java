/*
 * Static checks on alarm form input: name length, an hour:minute string, a non-empty repeat
 * selection and the snooze versus emergency relation.
 */
package net.lorvirio.helper;

/**
 * Check input if are correct
 * 
 */
public class InputValidator {

	public static boolean checkName(String name) {
		// Accepts 1 to 19 characters.
		return name != null && name.length() > 0 && name.length() < 20;
	}

	public static boolean checkTime(String time) {
		if (time == null || !time.contains(":")) {
			return false;
		}

		try {
			// Only the first two parts must parse as integers; no hour or minute range is checked.
			String[] ms = time.split(":");
			Integer.parseInt(ms[0]);
			Integer.parseInt(ms[1]);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static boolean checkRepeat(boolean[] repeat) {
		int r = FormatHelper.makeIntFromBoolean(repeat);
		// At least one day must be selected.
		return r > 0 && r <= 127;
	}

	/**
	 * Check sleep and snooze time if are correct
	 */
	public static boolean checkSnooze(int emergency, int snooze) {
		// True when either value is zero; otherwise snooze must be strictly below emergency, so 5
		// and 10 pass while 10 and 10 fail.
		return (snooze == 0 && emergency == 0) || (snooze == 0 && emergency > 0) || (snooze > 0 && emergency == 0) || (snooze < emergency);
	}
}
