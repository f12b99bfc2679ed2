package net.lorvirio.bgtask;

/** Told by NetAlarmService when a background sync has finished. */
interface NetAlarmServiceListener {
	void handleServiceFinished();
}
