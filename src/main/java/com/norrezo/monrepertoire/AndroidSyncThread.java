/*
 * Runs one sync attempt on its own thread. It records a start statistic and disables the sync
 * trigger, then optionally fetches settings. Next it asks the blacklist handler for a server
 * update and polls until onCompletion reports back, then runs the SyncML sync in performSync. The
 * status left in ScreenSync decides which end statistic is recorded and is handed to the callback.
 * The fields set in the constructor are only read by run and performSync; profile and
 * triggerHandler are filled in by run before performSync uses them.
 */
package com.norrezo.monrepertoire;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.handler.AndroidEnvironmentHandler;
import com.norrezo.monrepertoire.handler.AndroidHttpHandler;
import com.norrezo.monrepertoire.handler.AndroidProfileStorageHandler;
import com.norrezo.monrepertoire.handler.BlacklistHandler;
import com.norrezo.monrepertoire.handler.BlacklistHandlerCallback;
import com.norrezo.monrepertoire.handler.SyncSettingsHandler;
import com.norrezo.monrepertoire.handler.Syncher;
import com.norrezo.monrepertoire.services.ContactHashCalculator;
import com.norrezo.monrepertoire.services.DataChangeListener;
import com.norrezo.monrepertoire.util.BackgroundSyncThread;
import com.norrezo.monrepertoire.util.Log;
import com.norrezo.monrepertoire.util.PCBStatistics;
import com.norrezo.monrepertoire.util.SettingsResponseObject;
import com.syncclient.core.mobile.datatypes.StringHolder;
import com.syncclient.core.syncml.SyncMLClient;
import com.syncclient.core.syncml.datatypes.SyncProfile;
import com.syncclient.core.syncml.handler.SyncTriggerHandler;

/**
 * Acts as its own BlacklistHandlerCallback, so the blacklist update reports back through
 * onCompletion, which ends the polling loop in run.
 */
public class AndroidSyncThread extends Thread implements BlacklistHandlerCallback {
	private SyncMLClient syncClient;
	StringHolder updateURL = new StringHolder();
	private boolean refreshSync = false;
	private boolean running = true;
	private Context context;
	private SyncTriggerHandler triggerHandler = null;
	private boolean hasAlreadyLoadedSettings;
	private int type;
	private int typeOfTrigger;
	private long startTime;
	private SyncProfile profile = null;
	private Callback callback;

	/**
	 * Volatile because onCompletion writes it while run polls it in a loop.
	 * blacklistUpdSuccessfully is written before it, so run sees the matching success value once
	 * this flag reads true.
	 */
	private volatile boolean blacklistUpdCompleted = false;
	private boolean blacklistUpdSuccessfully = false;
	/**
	 * Only used to derive the retry count passed to the start statistics.
	 */
	private int noOfAutoRetry;

	/**
	 * handle noMedia preprocessing sync
	 */
	private boolean noMedia = false;

	/**
	 * getDelaySeconds only adjusts the retry count for statistics. onResult receives 4 when the
	 * blacklist update fails, and otherwise the final ScreenSync status.
	 */
	public interface Callback {
		public int[] getDelaySeconds();
		public void onResult(int result);
	}
	public AndroidSyncThread(SyncMLClient syncClient, boolean refreshSync, boolean noMedia,
			Context context, boolean hasAlreadyLoadedSettings, int type, int typeOfTrigger, long startTime, int noOfAutoRetry, Callback callback) {
		Log.debug("SYNC THREAD CREATED. Options: RefreshSync->" + refreshSync + ", NoMedia->" + noMedia);
		this.syncClient = syncClient;
		this.refreshSync = refreshSync;
		this.noMedia = noMedia;
		this.context = context;
		this.hasAlreadyLoadedSettings = hasAlreadyLoadedSettings;
		this.type = type;
		this.typeOfTrigger = typeOfTrigger;
		this.startTime = startTime;
		this.callback = callback;
		this.noOfAutoRetry = noOfAutoRetry;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		BackgroundSyncThread.cancelTimer();
		Log.debug("SYNC THREAD STARTED");

		// The count is lowered by how many more delays the callback has than the configured
		// defaults. For example, 3 retries with 5 callback delays and 3 default delays gives 3 -
		// (5 - 3) = 1.
		int retryCount = noOfAutoRetry;
		if (callback != null) {
			int[] delay = callback.getDelaySeconds();
			int[] defaultDelaySeconds = RConf.getFeatureAutoRetryValue(profile);

			if (delay != null && defaultDelaySeconds != null && defaultDelaySeconds.length < delay.length)
				retryCount -= (delay.length - defaultDelaySeconds.length);
		}

		// statistics
		if (refreshSync) {
			PCBStatistics.getInstance(context).recordActionRestoreStart(Syncher.getInstance().isBigOperation(), retryCount);
		}
		else {
			// A typeOfTrigger of -1 means no trigger type, so the sync type is recorded instead;
			// the success and failure statistics below use the same fallback.
			int i = typeOfTrigger;
			if (i == -1) {
				i = type;
			}
			PCBStatistics.getInstance(context).recordActionSyncStart(i, Syncher.getInstance().isBigOperation(), retryCount);
		}

		// This profile supplies the NDR flag below and is rewritten and saved in performSync.
		profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();
		triggerHandler = syncClient.getSyncTriggerHandler();
		if (triggerHandler != null) {
			// The trigger stays disabled until a later enableSyncTrigger call: the
			// settings-failure exit, the blacklist-failure exit, or the end of performSync's
			// status handling.
			triggerHandler.disableSyncTrigger();
		}

		// Settings are fetched only when the caller has not already loaded them. Unlike the
		// blacklist failure below, this abort does not call callback.onResult.
		if (!hasAlreadyLoadedSettings) {
			SettingsResponseObject response = SyncSettingsHandler.getInstance(context).retrieveSettings(type);
			// A null response or NETWORK_ERROR aborts before any sync. It sets status 4, restores
			// the trigger and clears the synchronizing flag.
			if (response == null || response.returnCode == SyncSettingsHandler.NETWORK_ERROR) {
				ScreenSync.setCurrentSyncStatus(4);
				if (triggerHandler != null) {
					triggerHandler.enableSyncTrigger(context);
				}
				Syncher.getInstance().setSynchronizing(false);
				return;
			}
		}
		AndroidProfileStorageHandler.getInstance(context).saveProfile(profile);

		// Non-destructive restore applies to every refresh sync, or when the profile's NDR flag is
		// 1. In both cases the NonDestructiveRestore feature must also be enabled, which it is by
		// default.
		boolean NDREnabled = refreshSync || (profile.getNDRFlag() == 1);
		NDREnabled =  NDREnabled && RConf.isFeatureEnabled("NonDestructiveRestore", true);

		// Retrieve BlackList from the server
		blacklistUpdCompleted = false;
		BlacklistHandler.getInstance(context).updateBlacklistFromServer(this, NDREnabled, refreshSync, type);
		// Polls every 100 ms. An interrupt is only printed, so the loop keeps waiting until
		// onCompletion sets the flag.
		while (!blacklistUpdCompleted){
			//busy wait to be sure
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Without a network the sync is still attempted even though the blacklist update did not
		// succeed. Only a failed update while online aborts with status 4.
		if(blacklistUpdSuccessfully || !AndroidEnvironmentHandler.isNetworkAvailable(context)){
			performSync();
		} else {
			// revert back if blacklist update was not successfull.
			ScreenSync.setCurrentSyncStatus(4);
			if (triggerHandler != null) {
				triggerHandler.enableSyncTrigger(context);
			}
			Syncher.getInstance().setSynchronizing(false);
			if (callback != null) {
				callback.onResult(4);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private void performSync() {

		// Status 5 is set before the sync. If nothing changes it, the end-of-sync handling below
		// records a failure.
		ScreenSync.setCurrentSyncStatus(5);
		try {
			// Perform the Sync Client initiation
			if (running) {
				// do a sync only if the thread has not been killed in the
				// meantime
				// start to sync contacts using this this object as a callback
				// just don't start dependent modules
				try {

					//Stop ContentListener
					DataChangeListener.stopContentObserver();

					//Setting URL in New Profile
					profile.setSyncMLURL(RConf.getStr("BaseURL", null));

					//Setting Login & Password from RConf
					profile.setLogin(RConf.getCredentialValue("Login", profile, ""));
					profile.setPassword(RConf.getCredentialValue("Password", profile, ""));
					AndroidProfileStorageHandler.getInstance(context).saveProfile(profile);

					AndroidHttpHandler.syncHttpCount = 0;
					syncClient.initiateSync(false, false, refreshSync, noMedia, context, type, typeOfTrigger);
				} catch (Exception e) {
					// Exceptions are logged and recorded as app errors but not rethrown, so the
					// finally block and the status handling still run.
					Log.debug("Synchronization has failed! - " + e + " " + e.getMessage());
					ScreenSync.setCurrentSyncStatus(5);
					e.printStackTrace();
					PCBStatistics.getInstance(context).recordActionAppError(e.getClass().getName(), e.getMessage());
				}
			} else {
				// only clean up, no end-of-sync handling
				return;
			}
		} finally {
			// Runs even on the early return when running is false, so observers, hashing and
			// streams are always restored. Only the statistics and trigger re-enable below are
			// skipped in that case.
			Log.debug("Synchronization has finished!");
			ContactHashCalculator.stopHashing();
			Log.debug("Start content observer from end of a transaction");
			DataChangeListener.restartContentObserver();
			Syncher.getInstance().setSynchronizing(false);
			syncClient.cleanStreams();

			// After a restore the profile is reloaded and a media rescan of external storage is
			// requested. Above SDK 7 this uses MediaScannerConnection; on older versions it sends
			// an ACTION_MEDIA_MOUNTED broadcast. RuntimeExceptions from either are swallowed.
			if (refreshSync) {
				profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();

				if (android.os.Build.VERSION.SDK_INT > 7) {
					try {
						MediaScannerConnection.scanFile(context,
								new String[] { Environment
								.getExternalStorageDirectory().toString() }, null,
								new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
							}
						});
					}
					catch(RuntimeException e){};
				}
				else {
					try {
						context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
								Uri.parse("file://" + Environment.getExternalStorageDirectory())));
					}
					catch(RuntimeException e) {};
				}
			}
			syncClient.recoverOriginalDataStoreItemState(profile);
		}

		try
		{
			AndroidProfileStorageHandler.getInstance(context).saveProfile(profile);

			// notify/statistic about end of sync
			int status = ScreenSync.getCurrentSyncStatus();
			android.util.Log.d("O3SIS", "statistics: Transaction status: " + status);
			// Statuses 0 and 13 count as success and clear the firstSync preference. Status 1 may
			// show a notification. Statuses 5, 11 and 14–18 count as failure, and 7 and 8 as
			// cancel. Any other status records nothing but still reaches the callback.
			if (status == 0 || status == 13)
			{
				// reset the flag for first time synchronization
				SharedPreferences settings = context.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("firstSync", false);
				editor.commit();

				// statistics
				if (refreshSync)
				{
					// The duration is measured from the constructor's startTime, so it includes
					// the time spent on settings and the blacklist update.
					PCBStatistics.getInstance(context).recordActionRestoreSuccess(syncClient.size(), System.currentTimeMillis() - startTime);
				}
				else
				{
					int i = typeOfTrigger;
					if (i == -1) {
						i = type;
					}
					PCBStatistics.getInstance(context).recordActionSyncSuccess(i, syncClient.size(), System.currentTimeMillis() - startTime);
				}
			} else if (status == 1) {
				if (RConf.isFeatureEnabled("SettingsSavedRemotely", false)) {
					// show notification
					String notificationTitle = RConf.getStr(R.string.notification_title);
					String notificationMessage = RConf.getStr(R.string.conf_auto_sync_warning_message);
					AndroidEnvironmentHandler.notifyStatusBar(android.R.drawable.stat_sys_warning, context, 98233, notificationTitle, notificationMessage, ScreenRegistrationLogin.class, false);
				}
			} else if (status == 5
					|| status == 11
					|| status == 15
					|| status == 16
					|| status == 17
					|| status == 18
					|| status == 14) {
				// statistics
				if (refreshSync)
				{
					PCBStatistics.getInstance(context).recordActionRestoreFail(Syncher.getInstance().size(), System.currentTimeMillis() - startTime);
				}
				else
				{
					int i = typeOfTrigger;
					if (i == -1) {
						i = type;
					}
					PCBStatistics.getInstance(context).recordActionSyncFail(i, Syncher.getInstance().size(), System.currentTimeMillis() - startTime);
				}
			} else if (status == 8 || status == 7) {
				// statistics
				if (refreshSync)
				{
					PCBStatistics.getInstance(context).recordActionRestoreCancel(Syncher.getInstance().size(), System.currentTimeMillis() - startTime);
				}
				else
				{
					// Cancel statistics fall back to Syncher's current type rather than this
					// thread's type, and nothing is recorded when that type is 0 or below.
					int syncType = Syncher.getInstance().getType();

					if (syncType > 0)
					{
						int i = typeOfTrigger;
						if (i == -1) {
							i = syncType;
						}
						PCBStatistics.getInstance(context).recordActionSyncCancel(i, Syncher.getInstance().size(), System.currentTimeMillis() - startTime);
					}
				}
			}
			if (callback != null) {
				callback.onResult(status);
			}
			// Enabling on data change
			if (triggerHandler != null) {
				triggerHandler.enableSyncTrigger(context);
			}
		}
		finally
		{
			// Cleared again here so the flag is reset even if saving or statistics above throw.
			Syncher.getInstance().setSynchronizing(false);
		}
	}

	/**
	 * Stores success before setting the completed flag. run reads the success value only after it
	 * sees the completed flag as true.
	 */
	@Override
	public void onCompletion(boolean success) {
		blacklistUpdSuccessfully = success;
		blacklistUpdCompleted = true;
	}
}
