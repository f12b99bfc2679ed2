package net.lorvirio.bgtask;

import net.lorvirio.bgtask.NetAlarmServiceListener;

/** What a client bound to NetAlarmService may call. */
interface NetAlarmServiceApi {
	void addListener(String key, NetAlarmServiceListener listener);
	void removeListener(String key);
	void refresh();
}
