/*
 * Shows the ringing alarm and turns the user's reaction into either a snooze or a dismissal.
 * onResume reads the Alarm and HistoryRecord from the launching intent, sets up shake handling,
 * limits the snooze buttons and schedules an automatic dismissal. onNewIntent swaps the intent so
 * a later alarm replaces the earlier one on the next resume. Buttons, the shake receiver, leaving
 * the screen and the timeout all end in snooze or wake, which stop the player service, hand
 * rescheduling to AlarmDirector and finish. onDestroy stops the player, releases the wake lock,
 * restores the keyguard and unregisters the receiver.
 */
package net.lorvirio.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import net.lorvirio.application.NetAlarmApplication;
import net.lorvirio.application.Prefs;
import net.lorvirio.bgtask.AsyncTwit;
import net.lorvirio.database.AlarmDao;
import net.lorvirio.database.HistoryDao;
import net.lorvirio.director.AlarmDirector;
import net.lorvirio.listener.WakeListener;
import net.lorvirio.model.Alarm;
import net.lorvirio.model.HistoryRecord;
import net.lorvirio.player.NetAlarmPlayer;
import net.lorvirio.shake.ShakeListener;
import net.lorvirio.twitter.TwitterUtils;
import net.lorvirio.wakefull.AlarmWakeLock;

/** View for receives alert from backgound service,
 * when an alarm is activated
 */

public class NetAlarmWakeup extends Activity implements WakeListener, View.OnClickListener {

	private static final String TAG = NetAlarmWakeup.class.getSimpleName();	
	TextView singer, messageText;
	private SharedPreferences prefs;
	private ShakeListener shakeListener;
	private KeyguardManager.KeyguardLock kl;
	private Alarm alarm;
	private HistoryRecord record;		
	private Handler deactivationHandler;
	/**
	 * The alarm and record are handed to ShakeListener in this map, keyed by their class names.
	 */
	private Map <String, Parcelable> map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.net_lorvirio_wakeup);

		messageText = (TextView) findViewById(R.id.wakeup_text_message);
		singer = (TextView) findViewById(R.id.wakeup_music);
		
		// disable keyguard
		final KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		kl = km.newKeyguardLock(NetAlarmApplication.class.getName());
		// Lets the alarm show over the lock screen; the lock is re-enabled in onDestroy.
		kl.disableKeyguard();
		
		registerReceiver(snoozeReceiver, new IntentFilter(ShakeListener.ACTION_SENSOR_CHANGED));
		map = new HashMap<String, Parcelable>();
		shakeListener = new ShakeListener(this);
		deactivationHandler = new Handler();	
		
		findViewById(R.id.left).setOnClickListener(this);
		findViewById(R.id.right).setOnClickListener(this);
		findViewById(R.id.up).setOnClickListener(this);
		findViewById(R.id.down).setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (shakeListener != null) shakeListener.pause();
		// Cancels a pending automatic dismissal, which onResume posts again with the full delay.
		deactivationHandler.removeCallbacks(deactivationTask);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Read on every resume rather than once, so after onNewIntent the new alarm's extras are
		// used.
		alarm = (Alarm) getIntent().getExtras().getParcelable(Alarm.class.getName());	
		record = (HistoryRecord) getIntent().getExtras().getParcelable(HistoryRecord.class.getName());
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// if Once mode then disable filtered alarms
		if (!record.getMode()) AlarmDirector.getInstance(this).switchOffAlarm(alarm, false);
		
		if(shakeListener != null)
			if(prefs.getString("shakeAction", "").equals("snooze") |
					prefs.getString("shakeAction","").equals("disable") ){
				map.put(Alarm.class.getName(), alarm);
				map.put(HistoryRecord.class.getName(), record);
				shakeListener.setParcelable(map);
				try{
					// Shake is paused when the record's mode is false and the action is snooze, so
					// in that case shaking does nothing; any exception from pause or resume is
					// ignored.
					if (!record.getMode() && !prefs.getString("shakeAction", "").equals("disable")){
						shakeListener.pause();
					}else{
						shakeListener.resume();
					}
				}catch(Exception ex){} 				
		
		}
		
		// if in Once mode hide touch of snooze button 
		if(!(((alarm.getSnooze() > 0) & record.getMode()))){
			findViewById(R.id.left).setOnClickListener(null);	
			findViewById(R.id.up).setOnClickListener(null);	
			findViewById(R.id.right).setOnClickListener(null);	
		}
		
		messageText.setText(record.getGreeting());		
		setTitle(record.getName());
		singer.setText(getString(R.string.netAlarmWakeup_layout_music) +" "+ record.getSinger());
		
		// deactivationTime is stored in minutes as a string: "3" posts the task after 180000 ms, 0
		// or less posts nothing, and a non-numeric value throws here.
		final long time = Long.parseLong(prefs.getString("deactivationTime", Prefs.OFF_TIME_DEFAULT));
		if (time > 0) deactivationHandler.postDelayed(deactivationTask, 1000 * time * 60);

	}

	@Override
	protected void onDestroy() {		
		super.onDestroy();
		// Stops the player however the screen ends, including when the system destroys it.
		stopService(new Intent(NetAlarmPlayer.class.getName()).setPackage(getPackageName()));
		AlarmWakeLock.release();
		
		if (kl != null) kl.reenableKeyguard();
		unregisterReceiver(snoozeReceiver);
	}

	@Override
	public void onBackPressed() {}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// Replaces the intent so the next onResume reads the new extras.
		setIntent(newIntent);
	}

	@Override
	public void snooze(boolean mode, int minutes) {
		// stop sound alarm
		stopService(new Intent(NetAlarmPlayer.class.getName()).setPackage(getPackageName()));	
		
		if (mode){
			AlarmDirector.getInstance(getApplicationContext()).snooze(alarm, alarm.getSnooze());
			
			finish();
			startActivity(new Intent(this, NetAlarm.class));	
						
		}else{
			if (!record.getMode()){
				AlarmDirector.getInstance(getApplicationContext()).snoozeEmergency(alarm, minutes);
				
			}else{
				AlarmDirector.getInstance(getApplicationContext()).snooze(alarm, minutes);
			}
			
			finish();
		}

	}

	@Override
	public void wake(boolean reset) {
		// stop sound alarm
		stopService(new Intent(NetAlarmPlayer.class.getName()).setPackage(getPackageName()));	
		
		// calculate time when the alarm was turned off
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, alarm.getHours());
		calendar.set(Calendar.MINUTE, alarm.getMinutes());
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		// Seconds since today's scheduled alarm time: an alarm at 7:00 dismissed at 7:03:20 gives
		// 200.
		final int wakeTime = (int) ((System.currentTimeMillis() - calendar.getTimeInMillis()) / 1000);
			
		record.setWakeTime(wakeTime);
		// reset mode to clear Once mode
		if(reset) record.setMode(false); 
			
		
		// record not stored yet
		if(record.getId()==0){
			// A record id of 0 means it is not yet in the database, so it is inserted; otherwise
			// only its wake time and mode, as 1 or 0, are updated.
			if (HistoryDao.getInstance(getBaseContext())
					.addHistoryRecord(record)) {
				Log.i(TAG,
						"History record with clear emergency flag inserted: wakeTime = "
								+ wakeTime + " and localId = " + record.getLocalId());
			}				
		}else{
			if (HistoryDao.getInstance(getBaseContext())
					.updateRecordWakeTime(record.getId(), wakeTime, record.getMode()?1:0)) {
			}
			
			Log.i(TAG,
					"History record updated: wakeTime = " + wakeTime + " and mode = " + record.getMode());
		}
		
		// check for connection twitter and twit or not
		if (TwitterUtils.isAuthenticated(prefs) && alarm.isTwit()) {
			// The tweet is the user's message, plus a singer and song line when twitinfo is on;
			// otherwise info stays null.
			final String message = prefs.getString("twitmsg", "");
			String info = null;
			if (prefs.getBoolean("twitinfo", false)) {
				info = String.format(getResources().getString(R.string.preferences_twitter_message_info),
					record.getSinger(),	record.getSong());
			}
			new AsyncTwit().execute(prefs,message,info);
		}
		
		// turn off alarm emergency
		AlarmDirector.getInstance(getApplicationContext()).
				switchOffEmergency(alarm);
		
		
		// A repeating alarm is scheduled again together with its emergency alarm; an alarm with no
		// repeat is marked disabled in the database instead.
		if (alarm.getRepeat()>0)
		{	
			// turn on alarm		
			AlarmDirector.getInstance(getApplicationContext()).switchOnAlarm(alarm, true);
			// turn on alarm emergency
			AlarmDirector.getInstance(getApplicationContext()).switchOnEmergency(alarm);
		}else{			
			// turn off Once alarm in Db
			AlarmDao.getInstance(this).updateEnabled(alarm.getId(), false);		
		}
		
		finish();
		startActivity(new Intent(this, NetAlarm.class));
		
	}
	
	// listens to shake signal and chooses the right method 
	private final BroadcastReceiver snoozeReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Reads the current intent again, as onResume does, so the receiver acts on the alarm now
		// shown.
		alarm = (Alarm) getIntent().getExtras().getParcelable(Alarm.class.getName());
		record = (HistoryRecord) getIntent().getExtras().getParcelable(HistoryRecord.class.getName());
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// A shake snooze needs a positive snooze length; when that fails, or for any action other
		// than disable, the shake does nothing.
		if (prefs.getString("shakeAction", "").equals("snooze") && (alarm.getSnooze()>0)) {
			snooze(true, alarm.getSnooze());	
		}else if(prefs.getString("shakeAction", "").equals("disable")){
			wake(false);
		}
	}
	}; 
	
	// snoozes the alarm when the user leaves the activity
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();	
		// Leaving the screen, for example with Home, snoozes for five minutes through the same
		// path as the left button.
		snooze(false, 5);
		finish();
	}
	
	/**
	 * Used only as a Runnable posted to the Handler made in onCreate, so wake runs on the UI
	 * thread; wake(true) also clears the record's mode.
	 */
	private final TimerTask deactivationTask = new TimerTask() {
		@Override
		public void run() {
			wake(true);
		}
	};
	@Override
	public void onClick(View view) {
		// Up, left and right snooze for 10, 5 and 15 minutes, and down dismisses; onResume may
		// remove the three snooze listeners, leaving only down.
		switch (view.getId()) {
		case R.id.up:
			snooze(false, 10);
			break;
		case R.id.left:
			snooze(false, 5);
			break;
		case R.id.right:
			snooze(false, 15);
			break;
		case R.id.down:
			wake(false);
			break;
		}
		
	}
			
}
