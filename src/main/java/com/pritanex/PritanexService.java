/*
 * Android service that hands the PritanexServiceAPI binder created in onCreate to every client
 * that binds.
 */
package com.pritanex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PritanexService extends Service
{
	private PritanexServiceAPI pritanexServiceAPI;
		
	@Override
	public void onCreate() {
		pritanexServiceAPI = new PritanexServiceAPI(this);
		Logging.log("Starting Pritanex service");
		// Starting itself keeps the service running after all clients unbind.
		startService(new Intent(this, getClass()));
	}
	
	@Override
	public void onDestroy() {
		Logging.log("PritanexService.onDestroy()");
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logging.log("PritanexService.onStartCommand()");
        // Asks Android to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
	public IBinder onBind(Intent intent) {
    	Logging.log("PritanexService.onBind()");
		return pritanexServiceAPI;
	}
	
	@Override
	public void onRebind(Intent intent) {
		Logging.log("PritanexService.onRebind()");
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Logging.log("PritanexService.onUnbind()");
		// Returning false means onRebind is not called for later binds.
		return false;
	}
}
