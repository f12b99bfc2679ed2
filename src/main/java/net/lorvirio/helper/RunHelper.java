package net.lorvirio.helper;

import android.content.SharedPreferences;

import net.lorvirio.application.NetAlarmApplication;

public class RunHelper {

	private static final String FIRST_RUN = "ALARM_FIRST_RUN";

	/**
	 * Check if is first start
	 * 
	 * @param prefs
	 *            - preferences
	 */
	public static boolean isFirstRun(SharedPreferences prefs) {
		// Null prefs count as not a first run.
		if (prefs == null) {
			return false;
		}
		// Defaults to true when the key has never been written, so a fresh install counts as a
		// first run.
		return prefs.getBoolean(FIRST_RUN, true);
	}

	/**
	 * Set first start
	 * 
	 * @param prefs
	 *            - preferences
	 * @param run
	 *            - first start
	 */
	public static void setFirstRun(SharedPreferences prefs, boolean run) {
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(FIRST_RUN, run);
			edit.commit();
		}
	}

	/**
	 * Is showing verison message if the stored version is older than the current one
	 * 
	 * @param prefs
	 *            - preferences
	 */
	public static boolean isShowVerisonMessage(SharedPreferences prefs) {
		int lastVerison = prefs.getInt("ALARM_VERION", 0);
		if (NetAlarmApplication.CURRENT_VERION > lastVerison) {
			return true;
		}
		return false;
	}

	/**
	 * Store the current app version
	 * 
	 * @param prefs
	 *            - preferences
	 */
	public static void setAppVersion(SharedPreferences prefs) {
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			// commit writes synchronously, so isShowVerisonMessage sees the new value straight
			// away.
			edit.putInt("ALARM_VERION", NetAlarmApplication.CURRENT_VERION);
			edit.commit();
		}
	}
}
