/*
 * Hosts the background sync. Each start command, each remote refresh call, and creation while
 * RunHelper reports a first run all go through doTheJob, which launches an AsyncFulfil only when
 * none is pending or running. Bound clients register listeners in a map shared with that task,
 * which notifies them when a run ends.
 */
package net.lorvirio.bgtask;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.lorvirio.helper.RunHelper;

public class NetAlarmService extends Service {

	private static final String TAG = NetAlarmService.class.getSimpleName();

	public static final String ACTION_RESTART = NetAlarmService.class
			.getSimpleName() + ".RESTART";

	private SharedPreferences prefs;

	private ConcurrentMap<String, NetAlarmServiceListener> listeners;

	public static final int REQUEST_CODE = 999;
	
	private AsyncFulfil fulfilTask;

	private NetAlarmServiceApi.Stub apiEndpoint = new NetAlarmServiceApi.Stub() {

		@Override
		public void removeListener(String key) throws RemoteException {

			synchronized (listeners) {
				listeners.remove(key);
			}
		}

		@Override
		public void addListener(String key, NetAlarmServiceListener listener)
				throws RemoteException {

			synchronized (listeners) {
				listeners.put(key, listener);
			}
		}

		@Override
		public synchronized void refresh() throws RemoteException {
			Log.i(TAG,"Get refresh message from running client!");
			doTheJob();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Binding succeeds only when the intent action equals this class's fully qualified name;
		// any other action gets null, so no binder is returned.
		return NetAlarmService.class.getName().equals(intent.getAction()) ? apiEndpoint
				: null;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		listeners = new ConcurrentHashMap<String, NetAlarmServiceListener>();
		if (RunHelper.isFirstRun(prefs)) {
			RunHelper.setFirstRun(prefs, false);
			doTheJob();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		super.onStart(intent, startId);
		doTheJob();
	}

	private synchronized void doTheJob() {
		// A request that arrives while a task is pending or running is dropped, not queued. A
		// finished task is replaced by a new one, because an AsyncTask instance can execute only
		// once.
		if(fulfilTask==null || fulfilTask.getStatus()==AsyncTask.Status.FINISHED){
			fulfilTask = new AsyncFulfil(prefs, this, listeners);
			// Passing true asks AsyncFulfil to refresh locales and categories as well.
			fulfilTask.execute(true);
		}
	}
}
