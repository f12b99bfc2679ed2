/*
 * After a time or time zone change, asks AlarmDirector to switch the enabled alarms off and then
 * back on, re-switching them against the new clock.
 */
package net.lorvirio.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.lorvirio.director.AlarmDirector;

public class TimeAndZoneReceiver extends BroadcastReceiver {

	private static final String TAG = TimeAndZoneReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG,
				"Time or timezone changed! Reswitching alarms...");

		AlarmDirector.getInstance(context).switchOffEnabled();
		AlarmDirector.getInstance(context).switchOnEnabled();

		Log.i(TAG, "Reswitching done...");
	}
}
