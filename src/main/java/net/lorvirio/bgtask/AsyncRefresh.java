/*
 * Calls refresh on the service's binder interface from a background thread, skips a null binder
 * and prints any RemoteException.
 */
package net.lorvirio.bgtask;

import android.os.AsyncTask;
import android.os.RemoteException;

public class AsyncRefresh extends AsyncTask<NetAlarmServiceApi, Void, Void> {
	
	@Override
    protected Void doInBackground(NetAlarmServiceApi... params) {
		if(params[0] != null){
			try {
				params[0].refresh();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
