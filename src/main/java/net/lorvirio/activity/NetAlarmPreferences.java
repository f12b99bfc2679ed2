/*
 * Shows the preference screen from XML and reacts to each change as it is saved. A change to the
 * refresh interval, url or phone id broadcasts a restart to the background service and closes the
 * screen. A change to shake count or shake force pushes the new value into ShakeListener and opens
 * the shake adjustment screen so it can be tried.
 */
package net.lorvirio.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Window;

import net.lorvirio.bgtask.NetAlarmService;
import net.lorvirio.shake.ShakeListener;

/** Class for preferences
 */
public class NetAlarmPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_lorvirio_pref);
		addPreferencesFromResource(R.xml.preferences);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Registered here and unregistered in onDestroy, so changes are handled only while this
		// screen exists.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
	}
		
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {		
		if (key.equals("refresh") ||
				key.equals("url") ||
				key.equals("phoneid")) {
			sendBroadcast(new Intent(NetAlarmService.ACTION_RESTART));
			finish();
		} else if (key.equals("shakeCount")) {
			try {
				// Shake count is kept as a string; a non-numeric value throws, is caught below,
				// and leaves the listener and screens untouched.
				final int shakeCount = Integer.parseInt(pref.getString("shakeCount", "0").trim());
				ShakeListener.setShakeCount(shakeCount);
				startActivity(new Intent(this, NetAlarmShakeAdjustment.class));				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (key.equals("shakeForce")) {
			try {
				// The stored value is scaled by 100, so 5 gives a force of 500.
				ShakeListener.setShakeForce(pref.getInt("shakeForce",0) * 100);
				startActivity(new Intent(this, NetAlarmShakeAdjustment.class));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    Window window = getWindow();
	    window.setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override
	protected void onDestroy() {		
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);		
		super.onDestroy();
	}	
	

}
