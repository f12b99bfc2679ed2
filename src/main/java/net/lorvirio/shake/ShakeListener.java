/*
 * Turns accelerometer samples into a broadcast shake event. resume registers the listener and
 * pause removes it. Between those calls, onSensorChanged counts strong moves, and once enough
 * arrive close together, sendIntent broadcasts ACTION_SENSOR_CHANGED with the map set by
 * setParcelable as extras. The count and force thresholds are static, so the setters change them
 * for every listener.
 */
package net.lorvirio.shake;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Parcelable;

import java.util.Map;
import java.util.Set;

/**
 * The shake listener for alarm clock or in other cases simply gives you
 * opportunity catch shaking events. Based on accelerometer.
 * 
 */
public class ShakeListener implements SensorEventListener {

	public static final String ACTION_SENSOR_CHANGED = ShakeListener.class
			.getName()
			+ "_ACTION_SENSOR_CHANGED";

	/** Time after the last strong move that resets the shake count */
	private static final int SHAKE_TIMEOUT = 500;
	/** Minimum time between two shake events */
	private static final int SHAKE_DURATION = 1000;
	/** Threshold for shaking */
	private static int FORCE_THRESHOLD = 500;
	/** Number of strong moves needed for a shake event */
	private static int SHAKE_COUNT = 5;

	/** Minimum time between two evaluated sensor samples */
	private static final int TIME_THRESHOLD = 170;

	private Context ctx;

	private SensorManager sensorManager;

	private long mLastForce;

	private long mLastTime;

	private long mLastShake;

	private float mLastX = -1.0f, mLastY = -1.0f, mLastZ = -1.0f;

	private int mShakeCount = 0;

	private Map<String, Parcelable> parcelable;

	public ShakeListener(Context ctx) {
		this.ctx = ctx;
	}

	public void setParcelable(Map<String, Parcelable> map) {
		this.parcelable = map;
	}

	/**
	 * Does nothing without a context; throws when the sensor service is missing or the
	 * accelerometer cannot be registered.
	 */
	public void resume() {
		if (ctx != null) {
			sensorManager = (SensorManager) ctx
					.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager == null) {
				throw new UnsupportedOperationException(
						"Sensors aren't supported!");
			}
			boolean registred = sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
			if (!registred) {
				throw new UnsupportedOperationException(
						"Accelerometer isn't supported!");
			}
		}
	}

	public void pause() {
		if (sensorManager != null && ctx != null) {
			sensorManager.unregisterListener(this, sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			long now = System.currentTimeMillis();

			// More than 500 ms since the last strong move restarts the count, so strong moves must
			// keep arriving within that window.
			if ((now - mLastForce) > SHAKE_TIMEOUT) {
				mShakeCount = 0;
			}

			if ((now - mLastTime) > TIME_THRESHOLD) {
				long diff = now - mLastTime;
				// Measures the change in the axis sum over the elapsed time. A change of 12 over
				// 200 ms gives 12 / 200 * 10000 = 600, which exceeds the default 500; a change of
				// 10 gives exactly 500 and does not count.
				float speed = Math.abs(event.values[0] + event.values[1]
						+ event.values[2] - mLastX - mLastY - mLastZ)
						/ diff * 10000;
				if (speed > FORCE_THRESHOLD) {
					// Until 1000 ms have passed since the last shake, the count keeps growing, so
					// the first strong move after that fires at once.
					if ((++mShakeCount >= SHAKE_COUNT)
							&& (now - mLastShake > SHAKE_DURATION)) {
						mLastShake = now;
						mShakeCount = 0;
						sendIntent();
					}
					mLastForce = now;
				}
				mLastTime = now;
				mLastX = event.values[0];
				mLastY = event.values[1];
				mLastZ = event.values[2];
			}
		}
	}

	private void sendIntent() {
		Intent i = new Intent(ACTION_SENSOR_CHANGED);
		if (parcelable != null) {
			Set<String> keySet = parcelable.keySet();
			for (String key : keySet) {
				i.putExtra(key, parcelable.get(key));
			}
		}
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		ctx.sendBroadcast(i);
	}

	/**
	 * Counts below 3 are ignored.
	 */
	public static void setShakeCount(int count) {
		if (count >= 3) {
			SHAKE_COUNT = count;
		}
	}

	public static void setShakeForce(int force) {
		FORCE_THRESHOLD = force;
	}
}
