package net.lorvirio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

import net.lorvirio.activity.NetAlarm;
import net.lorvirio.bgtask.NetAlarmService;
import net.lorvirio.database.AlarmDao;
import net.lorvirio.database.CategoryDao;
import net.lorvirio.database.DBHelper;
import net.lorvirio.database.HistoryDao;
import net.lorvirio.database.LocaleDao;
import net.lorvirio.director.AlarmDirector;
import net.lorvirio.shake.ShakeListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

/**
 * Does the host's part for the app under Robolectric: runs background tasks in order, binds the
 * real NetAlarmService as Android would, and starts the launcher activity.
 */
public final class Host {

	private Host() {
	}

	/** Runs AsyncTasks on the calling thread, so each test sees their results at once. */
	public static void inlineTasks() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Hands the app's bind of NetAlarmService the binder of a real, created service. */
	public static NetAlarmService bindService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(NetAlarmService.class.getName()).setPackage(app.getPackageName());
		NetAlarmService service = Robolectric.buildService(NetAlarmService.class, intent).create().get();
		IBinder binder = service.onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, NetAlarmService.class), binder);
		return service;
	}

	/** Starts the MAIN/LAUNCHER activity that the manifest names, with its service to bind. */
	@SuppressWarnings("unchecked")
	public static ActivityController<NetAlarm> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		bindService();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<NetAlarm> main = (Class<NetAlarm>) Class.forName(launcher.getComponent().getClassName());
		ActivityController<NetAlarm> controller = Robolectric.buildActivity(main, launcher).setup();
		idle();
		return controller;
	}

	/** The AlarmManager entry with this request code, or null when none is set. */
	public static ScheduledAlarm alarm(int requestCode) {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if (a.operation != null && shadowOf(a.operation).getRequestCode() == requestCode) {
				return a;
			}
		}
		return null;
	}

	/** When the alarm with this request code is set to fire, or -1 when none is set. */
	public static long scheduled(int requestCode) {
		ScheduledAlarm a = alarm(requestCode);
		return a == null ? -1 : a.getTriggerAtMs();
	}

	/** The phone's accelerometer, which the host has. */
	public static void addAccelerometer() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** Moves the phone back and forth: moves changes of delta on one axis, 200 ms apart. */
	public static void shake(float delta, int moves) throws InterruptedException {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (int i = 0; i <= moves; i++) {
			float x = i % 2 == 0 ? 0 : delta;
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { x, 0, 0 }).build());
			Thread.sleep(200);
		}
		idle();
	}

	/**
	 * Drags a finger over a wheel that shows rows values: past the touch slop, then up one row's
	 * height for each step on (down for each step back), held still so that it does not fling on.
	 */
	public static void drag(View wheel, int rows, int steps) {
		int[] at = new int[2];
		wheel.getLocationInWindow(at);
		float x = at[0] + wheel.getWidth() / 2f;
		float down = at[1] + wheel.getHeight() / 2f;
		float start = down - ViewConfiguration.get(wheel.getContext()).getScaledTouchSlop() - 1;
		float end = start - steps * Math.round(wheel.getHeight() / (float) rows);
		long t = SystemClock.uptimeMillis();
		MotionEvent[] finger = { MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, down, 0),
				MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, start, 0),
				MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, x, end, 0),
				MotionEvent.obtain(t, t + 2100, MotionEvent.ACTION_MOVE, x, end, 0),
				MotionEvent.obtain(t, t + 2100, MotionEvent.ACTION_UP, x, end, 0) };
		for (MotionEvent e : finger) {
			wheel.getRootView().dispatchTouchEvent(e);
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's singletons keep the first context they get: drop them so the next app starts anew. */
	public static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] { AlarmDao.class, CategoryDao.class, LocaleDao.class, HistoryDao.class,
				DBHelper.class, AlarmDirector.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		ShakeListener.setShakeCount(5);
		ShakeListener.setShakeForce(500);
	}
}
