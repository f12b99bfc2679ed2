/*
 * Shows a full-screen bedside clock with the time, today's weekday and a music indicator for the
 * next alarm, and closes itself after a countdown. onCreate binds the views, applies the digital
 * font and looks up the next alarm once. It then registers for the system minute tick. Each tick,
 * and the first call from onCreate, runs updateTime, which spends one unit of powerOffTime and
 * redraws the screen. The power button opens a dialog whose wheel sets powerOffTime in minutes,
 * and onDestroy gives up the tick receiver and the AlarmWakeLock lock.
 */
package net.lorvirio.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import net.lorvirio.application.Prefs;
import net.lorvirio.database.AlarmDao;
import net.lorvirio.database.HistoryDao;
import net.lorvirio.model.Alarm;
import net.lorvirio.model.HistoryRecord;
import net.lorvirio.wakefull.AlarmWakeLock;
import net.lorvirio.wheel.widget.WheelView;
import net.lorvirio.wheel.widget.adapter.NumericWheelAdapter;

public class NetAlarmNightMode extends Activity implements View.OnClickListener{
	
	private static final String TAG = NetAlarmNightMode.class.getSimpleName();
	private PowerManager pm;
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int POWER_DIALOG = 0; 
	private TextView time_text, mon_text, tue_text, wed_text, thur_text, fri_text, sat_text, sun_text, night_music_text;
	private TextView time_base, mon_base, tue_base, wed_base, thur_base, fri_base, sat_base, sun_base;
	private ImageView power, note;
	private Typeface clockText;
	/**
	 * Next alarm, fetched once in onCreate; when it is null the music icon is never changed.
	 */
	private Alarm a;
	/**
	 * Minutes left before the screen finishes itself; updateTime takes one off per call, so it
	 * counts minute ticks.
	 */
	private int powerOffTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_lorvirio_night);
		
		// make fullscreen activity
		updateFullscreenStatus(true);			
		// Keeps the screen lit while this window is showing, so the clock stays visible all night.
		updateWakeLockStatus();
		
		pm = (PowerManager) getSystemService(POWER_SERVICE);
		
		clockText = Typeface.createFromAsset(getAssets(), "fonts/digital-7 (mono).ttf");
		
		// Read only here, so an alarm added or changed while this screen is open is not reflected
		// until the activity is recreated.
		a=AlarmDao.getInstance(this).getNextAlarm();
		
		note = (ImageView)findViewById(R.id.night_note);
		
		power = (ImageView)findViewById(R.id.night_power_button);
		power.setOnClickListener(this);
		// Starts from the default until the user saves a value in the power dialog.
		powerOffTime = Prefs.DEFAULT_POWER_OFF_TIME;
		
		time_text = (TextView)findViewById(R.id.night_time_text);
		time_base = (TextView)findViewById(R.id.night_time_base);
		mon_text = (TextView)findViewById(R.id.nignt_mon_text);
		mon_base = (TextView)findViewById(R.id.nignt_mon_base);
		tue_text = (TextView)findViewById(R.id.nignt_tue_text);
		tue_base = (TextView)findViewById(R.id.nignt_tue_base);
		wed_text = (TextView)findViewById(R.id.nignt_wed_text);
		wed_base = (TextView)findViewById(R.id.nignt_wed_base);
		thur_text = (TextView)findViewById(R.id.nignt_thur_text);
		thur_base = (TextView)findViewById(R.id.nignt_thur_base);
		fri_text = (TextView)findViewById(R.id.nignt_fri_text);
		fri_base = (TextView)findViewById(R.id.nignt_fri_base);
		sat_text = (TextView)findViewById(R.id.nignt_sat_text);
		sat_base = (TextView)findViewById(R.id.nignt_sat_base);
		sun_text = (TextView)findViewById(R.id.nignt_sun_text);
		sun_base = (TextView)findViewById(R.id.nignt_sun_base);
		
		time_text.setTypeface(clockText);
		time_base.setTypeface(clockText);
		mon_text.setTypeface(clockText);
		tue_text.setTypeface(clockText);
		wed_text.setTypeface(clockText);
		thur_text.setTypeface(clockText);
		fri_text.setTypeface(clockText);
		sat_text.setTypeface(clockText);
		sun_text.setTypeface(clockText);

		mon_base.setTypeface(clockText);
		tue_base.setTypeface(clockText);
		wed_base.setTypeface(clockText);
		thur_base.setTypeface(clockText);
		fri_base.setTypeface(clockText);
		sat_base.setTypeface(clockText);
		sun_base.setTypeface(clockText);
		
		// ACTION_TIME_TICK is sent by the system once per minute and can only reach a receiver
		// registered in code; it is unregistered in onDestroy.
		registerReceiver(timeTick, new IntentFilter(Intent.ACTION_TIME_TICK));
		
		// to update time at first launch
		updateTime();
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		// Must pair with the registration in onCreate, since unregistering a receiver that was
		// never registered throws.
		unregisterReceiver(timeTick);
		// Releases the lock kept by AlarmWakeLock once the clock closes.
		AlarmWakeLock.release();
		Log.i(TAG,  "released");
	}
	
	private final BroadcastReceiver timeTick = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTime();
		}
	};
	
	/**
	 * The countdown runs first: with a value of 60, calls one to sixty count it down to zero and
	 * the sixty-first call finishes the activity.
	 */
	void updateTime() {
		if (this.powerOffTime == 0) {
			turnOff();
		} else {
			this.powerOffTime--;
		}
		
		if (a != null) {
			// The glowing note means the active history record for the next alarm has a positive
			// server id; with no active record, or an id of zero or less, the muted note is shown.
			HistoryRecord rec = HistoryDao.getInstance(this).getActiveRecord(a.getId());
			if ((rec != null) && (rec.getServerId() > 0)) {
				note.setImageResource(R.drawable.net_lorvirio_music_on_glow);
			} else {
				note.setImageResource(R.drawable.net_lorvirio_music_off);		
			}
		}
		
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_WEEK);
		int h = c.get(Calendar.HOUR_OF_DAY);
		int m = c.get(Calendar.MINUTE);
		
		// Pads single digits with a leading zero, so 7 hours and 5 minutes become "07:05".
		time_text.setText((h>9?h:"0"+h)+""+":"+(m>9?m:"0"+m));
		
		// All seven weekday labels are hidden first so only today's label stays visible after the
		// switch, including when the day changes at midnight.
		for (TextView dayText : new TextView[] { mon_text, tue_text, wed_text, thur_text, fri_text, sat_text, sun_text })
			dayText.setVisibility(TextView.INVISIBLE);
		switch(day){
			case Calendar.MONDAY: mon_text.setVisibility(TextView.VISIBLE);
				break;
			case Calendar.TUESDAY: tue_text.setVisibility(TextView.VISIBLE);
				break;
			case Calendar.WEDNESDAY: wed_text.setVisibility(TextView.VISIBLE);
				break;
			case Calendar.THURSDAY: thur_text.setVisibility(TextView.VISIBLE);
				break;
			case Calendar.FRIDAY: fri_text.setVisibility(TextView.VISIBLE);
				break;
			case Calendar.SATURDAY: sat_text.setVisibility(TextView.VISIBLE);
				break;
			case Calendar.SUNDAY: sun_text.setVisibility(TextView.VISIBLE);
				break;
		}

	}
	
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    Window window = getWindow();
	    // Requests a 32-bit window surface for this activity.
	    window.setFormat(PixelFormat.RGBA_8888);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.night_power_button:
			// showDialog builds the dialog through onCreateDialog on first use and reuses the same
			// instance later, so the wheel keeps its last position between openings.
			showDialog(POWER_DIALOG);
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
        switch (id){
        case POWER_DIALOG:
        	dialog = new Dialog(this);
    		dialog.setContentView(R.layout.net_lorvirio_picker_dialog);
    		dialog.setTitle(getResources().getString(R.string.netAlarmNightMode_powerdialog_title));
    		dialog.setCancelable(true);
    		
    		final WheelView powerWheel = (WheelView)dialog.findViewById(R.id.timeWheel);
    		// Wheel values run from 1 to 24 hours; item index 0 shows the value 1.
    		powerWheel.setViewAdapter(new NumericWheelAdapter(this, 1, 24));
    		powerWheel.setCurrentItem(0);
    		// Cyclic, so scrolling past 24 wraps back to 1.
    		powerWheel.setCyclic(true);
    		powerWheel.setInterpolator(new AnticipateOvershootInterpolator());
    		
    		Button save = (Button) dialog.findViewById(R.id.picker_save_button);
    		// Saving converts the selected item to minutes: index 2 shows 3 hours and sets
    		// powerOffTime to 180, restarting the countdown from that value.
    		save.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// the wheel shows hours starting at 1
    				powerOffTime = (powerWheel.getCurrentItem() + 1) * 60;
    				dismissDialog(POWER_DIALOG);		
    			}
    		});
    		
    		Button close = (Button) dialog.findViewById(R.id.picker_back_button);
    		// Closing leaves powerOffTime unchanged.
    		close.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				dismissDialog(POWER_DIALOG);	
    			}
    		});
        	break;
        default:
        	// Unknown ids fall back to the Activity default.
        	dialog = super.onCreateDialog(id);
        	break;
        }
        return dialog;
    }
	
	
	/**
	 * FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN pull in opposite directions, so each branch
	 * sets one and clears the other.
	 */
	private void updateFullscreenStatus(boolean bUseFullscreen) {
		if (bUseFullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);			

		} else {			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);			
		}
	}
	
	private void turnOff() {
		// Only closes the activity; the receiver and lock are released by the onDestroy that
		// follows.
		this.finish();
	}
	
	// awake prevents from sleep
	private void updateWakeLockStatus() {
		
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		
	} 
}
