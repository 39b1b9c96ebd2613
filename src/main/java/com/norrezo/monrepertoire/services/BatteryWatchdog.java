/*
 * A sticky started service that registers a low-battery receiver in onCreate and removes it in
 * onDestroy, so aborts can only happen while the service exists. On each broadcast it reads the
 * shared Syncher state and the feature flag. When all the checks pass, it asks the SyncMLClient's
 * trigger handler to abort the sync.
 */
package com.norrezo.monrepertoire.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.handler.Syncher;
import com.norrezo.monrepertoire.util.Log;
import com.syncclient.core.syncml.SyncMLClient;

/**
 * Aborts a running sync the user did not start when the battery gets low (LowBattery feature).
 * A sync the user started goes on: ScreenMain asked before starting it.
 */
public class BatteryWatchdog extends Service {

	/** Syncher type of a sync started by the user. */
	private static final int TYPE_USER = 3;

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null trigger handler means there is nothing to abort, so the broadcast is ignored;
			// the handler is fetched again for the abort call itself.
			if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())
					&& RConf.isFeatureEnabled("LowBattery", true)
					&& Syncher.getInstance().isSynchronizing()
					&& Syncher.getInstance().getType() != TYPE_USER
					&& SyncMLClient.getInstance().getSyncTriggerHandler() != null) {
				Log.debug("BatteryWatchdog: battery low, aborting the background sync");
				SyncMLClient.getInstance().getSyncTriggerHandler().abortSync();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after a kill, and onCreate then
		// registers the receiver again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(batteryReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
