/*
 * Holds at most one process-wide wake lock, which turns the screen on when taken; release frees
 * it, and sleep powers the device down only when no lock is held.
 */
package net.lorvirio.wakefull;

import android.content.Context;
import android.os.PowerManager;

import net.lorvirio.application.NetAlarmApplication;

public class AlarmWakeLock {

	private volatile static PowerManager.WakeLock lockStatic = null;

	public synchronized static void acquire(Context context) {
		// Repeated acquires reuse the held lock, so a single release frees it.
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr
					.newWakeLock(PowerManager.FULL_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP,
							NetAlarmApplication.class.getName());
			lockStatic.acquire();
		}
	}

	public synchronized static void release() {
		if (lockStatic != null) {
			lockStatic.release();
			lockStatic = null;
		}
	}

	public synchronized static void sleep(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			mgr.goToSleep(1000L);
		}
	}
}
