/*
 * onStartCommand copies the starter's extras, marks Syncher as synchronizing with the given type,
 * and runs an AndroidSyncThread with a callback. A second thread joins that thread and then stops
 * the service for this startId. The callback decides retries: try_again counts the attempts
 * already made and indexes the backgroundsync_delay_second array, and a retry goes back through
 * BackgroundSyncThread with the counter one higher.
 */
package com.norrezo.monrepertoire.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.norrezo.monrepertoire.AndroidSyncThread;
import com.norrezo.monrepertoire.handler.Syncher;
import com.norrezo.monrepertoire.util.BackgroundSyncThread;
import com.norrezo.monrepertoire.util.Log;
import com.norrezo.monrepertoire.util.PCBStatistics;
import com.syncclient.core.syncml.SyncMLClient;

import java.util.HashMap;

/**
 * Runs one sync that the user did not start (data changes, a notification, a server alert).
 * A failed sync with retry delays left is handed back to BackgroundSyncThread with the next
 * delay. The service stops itself when the sync has ended.
 */
public class BackgroundSync extends Service {

	/**
	 * The sync type when the starter gives none: automatic.
	 */
	private static final int DEFAULT_TYPE = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A null intent or a sync already in progress ends this start at once; START_NOT_STICKY
		// means the service is not recreated for it after a kill.
		if (intent == null || SyncPrecautions.isSyncRunning()) {
			Log.debug("BackgroundSync: no intent or a sync is running, nothing to do");
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final Context context = getApplicationContext();
		final boolean noMedia = intent.getBooleanExtra("noMedia", false);
		final int trigger = intent.getIntExtra("trigger", -1);
		final int tryAgain = intent.getIntExtra("try_again", 0);
		final int[] delays = intent.getIntArrayExtra("backgroundsync_delay_second");
		final boolean isRefresh = intent.getBooleanExtra("isRefresh", false);
		@SuppressWarnings("unchecked")
		final HashMap<Integer, Boolean> isRefreshOptions = (HashMap<Integer, Boolean>) intent.getSerializableExtra("isRefresh_options");
		final int type = intent.getIntExtra("type", DEFAULT_TYPE);
		final int typeOfTrigger = intent.getIntExtra("type_of_trigger", -1);

		AndroidSyncThread.Callback callback = new AndroidSyncThread.Callback() {
			@Override
			public int[] getDelaySeconds() {
				return delays;
			}

			@Override
			public void onResult(int result) {
				// Success and a cancel by the user or the battery watchdog are not retried.
				boolean failed = result != 0 && result != 13 && result != 7 && result != 8;
				// Example: with delays {30, 60, 120} and tryAgain 0, a failure schedules attempt 1
				// after delays[1] = 60 s. At tryAgain 2 the check 3 < 3 fails and retrying stops.
				// A null array never retries.
				if (failed && delays != null && tryAgain + 1 < delays.length) {
					Log.debug("BackgroundSync: status " + result + ", retry " + (tryAgain + 1) + " in " + delays[tryAgain + 1] + " s");
					if (isRefresh) {
						PCBStatistics.getInstance(context).recordActionEnterRestoreAutoRetry();
					} else {
						PCBStatistics.getInstance(context).recordActionEnterSyncAutoRetry();
					}
					BackgroundSyncThread.start(context, trigger, false, delays, tryAgain + 1, isRefresh, isRefreshOptions, type, typeOfTrigger);
				}
			}
		};

		// This is set before the thread starts, so isSyncRunning() already refuses a second
		// background start and BatteryWatchdog can read the type.
		Syncher.getInstance().setSynchronizing(true);
		Syncher.getInstance().setType(type);
		final AndroidSyncThread syncThread = new AndroidSyncThread(SyncMLClient.getInstance(), isRefresh, noMedia,
				context, false, type, typeOfTrigger, System.currentTimeMillis(), tryAgain, callback);
		syncThread.start();
		// The sync thread ends without calling back when the settings cannot be retrieved, so the
		// end is awaited here.
		new Thread() {
			@Override
			public void run() {
				try {
					syncThread.join();
				} catch (InterruptedException e) {
					Log.debug("BackgroundSync: interrupted while waiting for the sync");
				}
				// stopSelf with the startId stops the service only if no later start has arrived,
				// so a newer start is not cut short when this one ends.
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}
}
