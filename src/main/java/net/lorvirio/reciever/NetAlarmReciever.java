/*
 * Handles an alarm broadcast by keeping the device awake and stopping any running player, then
 * opening the wake-up window and starting the player for the alarm whose ID is in the extras. The
 * active history record decides what plays: its server id goes to the player, where zero selects
 * the ringtone from the preferences.
 */
package net.lorvirio.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import net.lorvirio.activity.NetAlarmWakeup;
import net.lorvirio.activity.R;
import net.lorvirio.database.AlarmDao;
import net.lorvirio.database.HistoryDao;
import net.lorvirio.model.Alarm;
import net.lorvirio.model.HistoryRecord;
import net.lorvirio.player.NetAlarmPlayer;
import net.lorvirio.wakefull.AlarmWakeLock;

/**
 * Starts the wake-up window and the alarm player when the alarm has been
 * dropped.
 */
public class NetAlarmReciever extends BroadcastReceiver {

	/**
	 * The action is stored in the same namespace as the receiver, so its
	 * value is unique.
	 */
	public static final String ACTION_WAKEUP = NetAlarmReciever.class.getName()
			+ ".ACTION_WAKEUP";

	public static final String ACTION_DISABLE = NetAlarmReciever.class
			.getName() + ".ACTION_DISABLE";

	private static final String TAG = NetAlarmReciever.class.getSimpleName();

	private Alarm alarm;

	private HistoryRecord record;

	private SharedPreferences prefs;

	/*
	 * @see BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Taken before any other work so the device stays awake while the window and the player
		// start.
		AlarmWakeLock.acquire(context);

		// Stopping first keeps a previous alarm's playback from overlapping the new one.
		context.stopService(new Intent(NetAlarmPlayer.class.getName()).setPackage(context.getPackageName()));

		int id = intent.getExtras().getInt("ID");
		alarm = AlarmDao.getInstance(context).getAlarm(id);
		record = HistoryDao.getInstance(context).getActiveRecord(id);
		prefs = PreferenceManager.getDefaultSharedPreferences(context
				.getApplicationContext());

		Intent wakeWindow = new Intent(context, NetAlarmWakeup.class);
		Intent wakePlayer = new Intent(NetAlarmPlayer.class.getName()).setPackage(context.getPackageName());

		// With no active record, a default one is built from the preferences; mode false and
		// server id 0 make the player use the ringtone.
		if (record == null) {
			record = new HistoryRecord();
			record.setLocalId(alarm.getId());
			record.setName(alarm.getName());
			record.setGreeting(prefs.getString("message", ""));

			Ringtone ringtone = RingtoneManager.getRingtone(context, Uri
					.parse(prefs.getString("ring", "DEFAULT_SOUND")));
			// A ring URI that does not resolve to a ringtone falls back to the default ring title
			// string.
			if (ringtone != null) {
				record.setSong(ringtone.getTitle(context));
			} else {
				record.setSong(context
						.getString(R.string.netAlarm_ring_default));
			}

			record.setSinger(context.getString(R.string.netAlarm_singer_default));
			record.setMode(false);
			record.setServerId(0);
		}

		// An EMERGENCY extra above zero forces the ringtone even when the record points at a
		// downloaded song.
		if (record != null && intent.getExtras().getInt("EMERGENCY") > 0) {
			record.setMode(false);
			record.setServerId(0);
		}

		int serverId = record.getServerId();

		wakePlayer.putExtra("SERVER_ID", serverId);
		wakeWindow.putExtra(Alarm.class.getName(), alarm);
		wakeWindow.putExtra(HistoryRecord.class.getName(), record);
		// NEW_TASK is required when an activity is started from a receiver context.
		wakeWindow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_NO_USER_ACTION);

		context.startActivity(wakeWindow);
		context.startService(wakePlayer);
	}
}
