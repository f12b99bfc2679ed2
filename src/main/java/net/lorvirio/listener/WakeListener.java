package net.lorvirio.listener;

/**
 * Listener for stopping and snoozing alarm
 */
public interface WakeListener {

	/**
	 * Wake and stop alarm
	 * @param emergencyLine - was dismiss by emergency line
	 */
	public void wake(boolean emergencyLine);

	/**
	 * Snooze and stop alarm
	 * @param emergencyLine - was dismiss by emergency line
	 * @param snoozeTime - snooze time
	 */
	public void snooze(boolean emergencyLine, int snoozeTime);
}
