/*
 * Keeps a BacklightManager registered for screen-on and screen-off broadcasts while this service
 * lives. Each start registers a fresh receiver for both actions after dropping the previous one,
 * and destroy or unbind unregisters it.
 */
package com.norrezo.monrepertoire.util;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Registers a BacklightManager for screen on/off broadcasts.
 */
public class BacklightListener extends Service {

	/**
	 * The receiver currently registered; null until the first start.
	 */
	private BacklightManager backLightManager;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startid) {

		// A repeated start replaces the receiver registered by the one before.
		if (backLightManager != null) {
			unregisterReceiver(backLightManager);
		}
		backLightManager = new BacklightManager();
		Log.debug("Hello BackLightListener. Registering Intents!");

		// Register Intent Broadcasting Receivers.
		registerReceiver(backLightManager,
		        new IntentFilter(Intent.ACTION_SCREEN_OFF));
		registerReceiver(backLightManager, new IntentFilter(
		        Intent.ACTION_SCREEN_ON));

		super.onStart(intent, startid);
	}

	@Override
	public void onDestroy() {
		if (backLightManager != null) {
			unregisterReceiver(backLightManager);
		}
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (backLightManager != null) {
			unregisterReceiver(backLightManager);
		}
		return super.onUnbind(intent);
	}
}
