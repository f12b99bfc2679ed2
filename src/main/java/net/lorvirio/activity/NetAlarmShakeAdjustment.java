/*
 * Lets the user test the shake settings. A ShakeListener watches the sensor while the screen is in
 * the foreground, and each ACTION_SENSOR_CHANGED broadcast received shows a short toast. The back
 * button closes the screen.
 */
package net.lorvirio.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import net.lorvirio.shake.ShakeListener;

/** View for shake adjustment
*/
public class NetAlarmShakeAdjustment extends Activity implements View.OnClickListener {
	
	private Button back;		// goes back to Preferences class
	private ShakeListener shakeListener; // listen to sensor
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_lorvirio_shake_adjustment);
		back = (Button)findViewById(R.id.shake_back_button);
		back.setOnClickListener(this);
		shakeListener = new ShakeListener(this);
		// Registered for the whole life of the activity and unregistered in onDestroy.
		registerReceiver(shakeDetectionReceiver, new IntentFilter(ShakeListener.ACTION_SENSOR_CHANGED));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Sensor listening runs only between onResume and onPause, so it stops while the screen is
		// hidden.
		if (shakeListener != null) shakeListener.resume();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		if (shakeListener != null) shakeListener.pause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(shakeDetectionReceiver);
	}
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    Window window = getWindow();
	    window.setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override
	public void onClick(View v) {
		// Finishing returns to the activity that started this one, which is the preferences screen
		// when opened from there.
		if (v.getId() == R.id.shake_back_button) finish();	
	}
	
	// shows toast when move is detected
	private final BroadcastReceiver shakeDetectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, 
					getString(R.string.netAlarmShakeAdjustemnt_toast_shake), 
					Toast.LENGTH_SHORT)
					.show();

		}
	}; 

}
