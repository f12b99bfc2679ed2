/*
 * Schedules and cancels the wake-up broadcasts for alarms, their emergency follow-ups and snoozes
 * through the system AlarmManager, plus a repeating background service. A single shared instance
 * keeps the context, AlarmManager and default preferences. Each alarm owns two broadcast slots
 * with the NetAlarmReciever wake-up action: request code equal to its id for the main trigger, and
 * id plus EMERGENCY_COSTANT for the emergency trigger. Cancelling works by rebuilding an equal
 * PendingIntent with the same action and request code, so on and off methods must stay in step.
 * The bulk methods read enabled alarms from AlarmDao and apply the single-alarm methods to each.
 */
package net.lorvirio.director;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

import net.lorvirio.activity.R;
import net.lorvirio.application.Prefs;
import net.lorvirio.bgtask.NetAlarmService;
import net.lorvirio.database.AlarmDao;
import net.lorvirio.model.Alarm;
import net.lorvirio.reciever.NetAlarmReciever;

/**
 * Director for all alarms setted.<br/>
 * - start/stop all alarms,<br/>
 * - set next alarm,<br/>
 * 
 */
public class AlarmDirector {

	private static final String TAG = AlarmDirector.class.getSimpleName();

	/**
	 * Created lazily by getInstance; the context passed on that first call is kept for every later
	 * caller.
	 */
	private static AlarmDirector instance = null;

	private Context context = null;
	private AlarmManager alarmManager;
	private SharedPreferences prefs;

	/**
	 * Offset added to the alarm id to give the emergency PendingIntent its own request code; also
	 * sent as the EMERGENCY extra value.
	 */
	private static final int EMERGENCY_COSTANT = 911;
	private static final int DISABLE_COSTANT = 1822;

	/**
	 * Later calls ignore their context argument once the instance exists.
	 */
	public static AlarmDirector getInstance(Context context) {
		if (instance == null) {
			instance = new AlarmDirector(context);
		}
		return instance;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	private AlarmDirector(Context context) {
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
	}

	/**
	 * Start an alarm
	 * 
	 * @param a
	 *            - alarm
	 * @param toast
	 *            - show a toast
	 */
	public void switchOnAlarm(Alarm a, boolean toast) {
		if (a != null) {
			// create an intent to compare and stop alarm
			Intent i = new Intent(NetAlarmReciever.ACTION_WAKEUP);
			// The receiver reads the alarm id from this extra; extras take no part in
			// PendingIntent matching, so cancel finds this slot by action and request code alone.
			i.putExtra("ID", a.getId());

			// set a peding intaent (ID_INTENT, ID_ALARME, AlarmReciever, flag)
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, a.getId(), i, PendingIntent.FLAG_UPDATE_CURRENT);

			// domyślnie ustawiony alarm w dani oraz go uruchamia
			Calendar cal = a.getNextAlarm();
			if (cal != null) {
				// RTC_WAKEUP uses wall-clock time and wakes the device; setting the same
				// PendingIntent again replaces any earlier schedule for this alarm.
				this.alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
				if (toast) {
					showToast(cal);
				}
			}
		}
	}

	/**
	 * Stop an alarm
	 */
	public void switchOffAlarm(Alarm a, boolean toast) {
		if (a != null) {

			Intent i = new Intent(NetAlarmReciever.ACTION_WAKEUP);
			i.putExtra("ID", a.getId());

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, a.getId(), i, PendingIntent.FLAG_UPDATE_CURRENT);
			// Matches the slot built in switchOnAlarm or snooze, since both use the same action
			// and request code a.getId().
			this.alarmManager.cancel(pendingIntent);

			if (toast) {
				Toast.makeText(context, context.getString(R.string.netAlarmDirector_toast_switchAlarmOff), Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Emergency alarm - In case of top snooze button :)
	 */
	public void switchOnEmergency(Alarm a) {
		// emergency is a delay in minutes after the next regular trigger; zero means the alarm has
		// no emergency follow-up.
		if (a != null && a.getEmergency() > 0) {
			Calendar cal = a.getNextAlarm();

			Intent i = new Intent(NetAlarmReciever.ACTION_WAKEUP);
			i.putExtra("ID", a.getId());
			i.putExtra("EMERGENCY", EMERGENCY_COSTANT);

			PendingIntent ePendingIntent = PendingIntent.getBroadcast(context, a.getId() + EMERGENCY_COSTANT, i,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// Example: next alarm at 7:00 with emergency 10 adds 10 * 60 * 1000 = 600000 ms, so it
			// fires at 7:10.
			this.alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + (a.getEmergency()) * 60 * 1000, ePendingIntent);
		}
	}

	/**
	 * switch off emergency alarm
	 */
	public void switchOffEmergency(Alarm a) {
		if (a != null && a.getEmergency() > 0) {
			Intent i = new Intent(NetAlarmReciever.ACTION_WAKEUP);
			i.putExtra("ID", a.getId());

			PendingIntent ePendingIntent = PendingIntent.getBroadcast(context, a.getId() + EMERGENCY_COSTANT, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// Finds the emergency slot by request code id + EMERGENCY_COSTANT even though this
			// intent lacks the EMERGENCY extra.
			this.alarmManager.cancel(ePendingIntent);
		}
	}

	/**
	 * Poke emergency and snooze!
	 * 
	 * @param a
	 *            - alarm
	 * @param minute
	 *            - snooze time in minutes
	 */
	public void snoozeEmergency(Alarm a, int minute) {
		if (a != null) {

			Intent i = new Intent(NetAlarmReciever.ACTION_WAKEUP);
			i.putExtra("ID", a.getId());
			i.putExtra("EMERGENCY", EMERGENCY_COSTANT);

			PendingIntent ePendingIntent = PendingIntent.getBroadcast(context, a.getId() + EMERGENCY_COSTANT, i,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// actual time
			Calendar cal = Calendar.getInstance();
			if (cal != null) {
				// Reuses the emergency slot, so this replaces the pending emergency trigger;
				// minute 5 schedules it 300000 ms from now.
				this.alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + minute * 60 * 1000, ePendingIntent);
				Toast.makeText(context, String.format(context.getString(R.string.netAlarmDirector_toast_snooze), minute), Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void snooze(Alarm a, int minute) {
		if (a != null) {

			Intent i = new Intent(NetAlarmReciever.ACTION_WAKEUP);
			i.putExtra("ID", a.getId());

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, a.getId(), i, PendingIntent.FLAG_UPDATE_CURRENT);

			// actual time
			Calendar cal = Calendar.getInstance();
			if (cal != null) {
				// Reuses the main slot of this alarm, so the snooze replaces its pending regular
				// trigger until switchOnAlarm schedules it again.
				this.alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + minute * 60 * 1000, pendingIntent);
				Toast.makeText(context, String.format(context.getString(R.string.netAlarmDirector_toast_snooze), minute), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Switch on all enabled alarms and their emergency alarms
	 */
	public void switchOnEnabled() {
		// Each enabled alarm gets both its regular trigger and, when emergency is above zero, its
		// emergency trigger; no toast is shown.
		List<Alarm> lst = AlarmDao.getInstance(context).getEnabledAlarms();
		if (lst != null) {
			for (Alarm a : lst) {
				switchOnAlarm(a, false);
				switchOnEmergency(a);
			}
		}
	}

	/**
	 * Cancels main and emergency slots only for alarms the DAO reports as enabled.
	 */
	public void switchOffEnabled() {
		List<Alarm> lst = AlarmDao.getInstance(context).getEnabledAlarms();
		if (lst != null) {
			for (Alarm a : lst) {
				switchOffAlarm(a, false);
				switchOffEmergency(a);
			}
		}
	}

	/**
	 * Show Toast with info to remember
	 * 
	 * @param cal
	 *            - next alarm
	 */
	private void showToast(Calendar cal) {
		long nextTime = cal.getTimeInMillis();
		long actTime = System.currentTimeMillis();

		// get difference
		long diff = nextTime - actTime;

		// make differences
		long dd = diff / (24 * 60 * 60 * 1000L);
		// Splits the remaining milliseconds into days, hours and minutes, dropping seconds;
		// 93900000 ms gives 1 day, 2 hours and 5 minutes.
		long hd = (diff - dd * 1000L * 60 * 60 * 24) / (1000L * 60 * 60);
		long md = (diff - dd * 1000L * 60 * 60 * 24 - hd * 1000L * 60 * 60) / (1000L * 60);

		Toast.makeText(context, String.format(context.getString(R.string.netAlarmDirector_toast_switcAlarmOn), dd, hd, md), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Switch on the Alarm Service
	 */
	public void switchOnService() {
		// refresh time in min
		Intent intent = new Intent(context, NetAlarmService.class);
		// switchOffService must build the same intent with REQUEST_CODE, or cancel will not
		// find this PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getService(context, NetAlarmService.REQUEST_CODE, intent, 0);

		// The refresh preference is stored as a string of minutes; Integer.parseInt throws
		// NumberFormatException on a non-numeric value.
		int refreshTime = Integer.parseInt(prefs.getString("refresh", Prefs.DEF_REFRESH_TIME));

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.MINUTE, refreshTime);

		// The first run comes one interval from now and then repeats every interval; refresh 15
		// gives 900000 ms.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), refreshTime * 1000 * 60, pendingIntent);
	}

	public void switchOffService() {
		Intent intent = new Intent(context, NetAlarmService.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, NetAlarmService.REQUEST_CODE, intent, 0);
		alarmManager.cancel(pendingIntent);
	}
}
