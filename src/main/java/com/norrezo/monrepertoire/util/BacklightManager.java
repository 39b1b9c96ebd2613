/*
 * Acts on screen-on broadcasts to decide whether to remind the user to sync. It sets up the sync
 * library's factories, loads the selected profile and goes on only when the active mode,
 * RemindMeOfSync or else AutoSync, is switched off for that profile. If the last sync is older
 * than ManualTimerInterval days and the change counters in O3SISLauncherPrefs sum to at least one,
 * at most one notification a day follows. Subscribers go through checkRemindMeDependencies on a
 * background thread, which checks battery and roaming, may append billing text and resets the
 * counters. Other users get a notification leading to the terms screen.
 */
package com.norrezo.monrepertoire.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.gemalto.cnslibrary.request.Response;
import com.norrezo.monrepertoire.R;
import com.norrezo.monrepertoire.ScreenMain;
import com.norrezo.monrepertoire.billing.Billing;
import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.datatypes.AndroidDataStoreItem;
import com.norrezo.monrepertoire.datatypes.AndroidSyncProfile;
import com.norrezo.monrepertoire.handler.AndroidEnvironmentHandler;
import com.norrezo.monrepertoire.handler.AndroidPersistentStorageHandler;
import com.norrezo.monrepertoire.handler.AndroidProfileStorageHandler;
import com.norrezo.monrepertoire.handler.BootCompletedReceiver;
import com.norrezo.monrepertoire.services.BackgroundSync;
import com.norrezo.monrepertoire.services.DataChangeListener;
import com.syncclient.core.mobile.util.SimpleDateFormat;
import com.syncclient.core.syncml.datatypes.DataStoreItemFactory;
import com.syncclient.core.syncml.datatypes.SyncProfile;
import com.syncclient.core.syncml.datatypes.SyncProfileFactory;
import com.syncclient.core.syncml.handler.StorageHandlerFactory;

import java.util.Date;

public class BacklightManager extends BroadcastReceiver {
	
	/**
	 * A billing message equal to this value is turned into null, so the subscription mode adds no
	 * text to the notification.
	 */
	private final static String MODE_SUBSCRIPTION = "subscription";
	
	private final static int mRetryCount = 3; // retry count on retrieving billing info

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.debug("BacklightManager: " + intent.getAction());

 		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			// Sets the implementation classes the library factories hand out; done before the
			// profile storage below is used.
			StorageHandlerFactory.setStorageHandlerClass(AndroidPersistentStorageHandler.class);
			SimpleDateFormat.setImplementation(SimpleDateFormat.class);
			SyncProfileFactory.setImplementation(AndroidSyncProfile.class);
			DataStoreItemFactory.setImplementation(AndroidDataStoreItem.class);
	        
			AndroidProfileStorageHandler profileStorage = AndroidProfileStorageHandler.getInstance(context);
			SyncProfile profile = profileStorage.getSelectedProfile();
			// Without a selected profile there is nothing to check, so the broadcast is ignored.
			if (profile == null) {
				return;
			}
			
			// The profile defaults differ: AutoSync counts as off unless set, RemindMeOfSync
			// counts as on unless set.
			boolean autoSync = RConf.isFeatureDefaultEnabled("AutoSync", profile, false);
	    	boolean remindMeOfSync = RConf.isFeatureDefaultEnabled("RemindMeOfSync", profile, true);
	    	
	    	boolean autoSyncActive = RConf.isFeatureEnabled("AutoSync", true);
	    	boolean remindMeOfSyncActive = RConf.isFeatureEnabled("RemindMeOfSync", false);
	    	
	    	boolean doContinue = false;
	    	
	    	// RemindMeOfSync takes precedence: when it is active, only its profile value counts
	    	// and AutoSync is ignored. Example: reminder active but switched on for the profile
	    	// gives doContinue false.
	    	if (remindMeOfSyncActive) {  	
	        	// if auto sync is off, process the code below
		    	if (!remindMeOfSync) {
					doContinue = true;
		    	}
	    	} else if (autoSyncActive) {
	        	// if auto sync is off, process the code below
		    	if (!autoSync) {
					doContinue = true;
		    	}
	    	}

	    	if (doContinue) {
		    	long current = System.currentTimeMillis();    	
				// lastSync starts at the current time, so a profile with no recorded sync end
				// never passes the age check below.
				long lastSync = System.currentTimeMillis();
				
				if (profile.getSyncEnd() != null) {
					lastSync = profile.getSyncEnd().getTime();
				}
		    	
				String strValue = RConf.getStr("ManualTimerInterval", "30");
		    	// A non-numeric config value makes parseInt throw NumberFormatException; the
		    	// default is 30.
		    	int remindMeInterval = Integer.parseInt(strValue);
		    	
		    	Log.debug("autosync is: " + !doContinue + ". checking monthly sync reminder.");
		    	// last sync older than the reminder interval (in days)
		    	if (lastSync < current - BootCompletedReceiver.ONE_DAY * remindMeInterval) {
					SharedPreferences preferences = context.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);
			    	int contacts = preferences.getInt("conchanges", 0);
			    	int videos = preferences.getInt("vidchanges", 0);
			    	int images = preferences.getInt("imgchanges", 0);
			    	boolean hasSub = preferences.getBoolean("hassub", false);
			    	
			    	boolean isToDisplayTnC = RConf.isFeatureEnabled("TermsAndConditions", true);
			    	
			    	Log.debug("Last sync is more than 1 month ago! trigger remind me notification...");		    	
			    	String body = RConf.getStr(R.string.notification_data_changed_text);
					String notificationTitle = RConf.getStr(R.string.notification_title);
	
					Log.debug("TOTAL CHANGES: " + (contacts + images + videos));
					Log.debug("CON CHANGES: " + contacts);
					Log.debug("VID CHANGES: " + videos);
					Log.debug("IMG CHANGES: " + images);
					Log.debug("LAST SYNC WAS: " + lastSync);
					Log.debug("userHasSubscribed: " + hasSub);
					Log.debug("isToDisplayTnC: " + isToDisplayTnC);
					
					// check if notification has been shown today
					long lastDayTheNotificationWasShown = preferences.getLong("lastNotification", 0);
					boolean alreadyShownToday = notificationHasBeenShownToday(lastDayTheNotificationWasShown);
					if(alreadyShownToday){
				    	Log.debug("We have already seen the notification for remind me sync today. skipping till tomorrow!");
					} else  if((contacts + images + videos) >= 1){
						if(hasSub){
							// The billing request may retry over the network: off the main thread.
							final PendingResult pendingResult = goAsync();
							new Thread() {
								@Override
								public void run() {
									checkRemindMeDependencies(context);
									pendingResult.finish();
								}
							}.start();
						}else{
							if(isToDisplayTnC){
								Log.debug("show notification -> end up in T&C screen");
								AndroidEnvironmentHandler.notifyStatusBar(
												android.R.drawable.stat_notify_sync,
		                       					context,
		                                   			DataChangeListener.REMIND_ME_SYNC_PROMOTION_NOTIF_ID,
		                                	 	notificationTitle,
		                                   	body,
		                				ScreenMain.class,
		                           			false);

		                		PCBStatistics pcbStat = PCBStatistics.getInstance(context);
		                		pcbStat.recordActionNotification(PCBStatistics.NOTIFICATION_REMINDME);
		                		// Only this branch stores the time itself; the subscriber path
		                		// stores it through resetItemCounter.
		                		preferences.edit().putLong("lastNotification", current).commit();
							}
						}
					}
			    }
		    } else {
		    	Log.debug("Sync mode is not set to manual sync. ignore monthly sync reminder check");
		    }
        }
	}

	/**
	 * Does nothing when the LowBattery feature is on and the battery is not okay. Otherwise it
	 * posts the roaming text if SyncOnRoaming is active, default-enabled and the device roams, and
	 * the normal text in every other case. Both paths reset the change counters and the
	 * notification time before posting.
	 */
	private void checkRemindMeDependencies(Context context) {
		AndroidProfileStorageHandler profileStorage = AndroidProfileStorageHandler.getInstance(context);
		SyncProfile profile = profileStorage.getSelectedProfile();
		boolean isBatteryOkay = AndroidEnvironmentHandler.isBatteryOkay(context, profile);
		
		boolean chkBattery = RConf.isFeatureEnabled("LowBattery", true);
	    Log.debug("batteryOkay=" + isBatteryOkay);
	    Log.debug("batteryFeatureEnabled=" + chkBattery);
	    
	    
	    if((chkBattery) && (!isBatteryOkay)){
	    	Log.debug("battery feature enabled and battery is NOT ok. cancelling background sync.");
	    	// do nothing...
	    }else{
	    	boolean activateRemindOnRoaming = RConf.isFeatureEnabled("SyncOnRoaming", true);
	    	boolean remindOnRoamingIsDefaultEnabled = RConf.isFeatureDefaultEnabled("SyncOnRoaming", profile, true);
	    	boolean isRoaming = AndroidEnvironmentHandler.isRoaming(context);
	    
	    	if (activateRemindOnRoaming && remindOnRoamingIsDefaultEnabled && isRoaming) {
	    	
	        	String body = RConf.getStr(R.string.notification_data_changed_text_roaming);  
	        	boolean isConvergedMediaSync = RConf
						.isFeatureEnabled("ConvergedMediaSync", false);

				// Billing text is added only under ConvergedMediaSync, with its line breaks
				// removed.
				if (isConvergedMediaSync) {
					String billingData = getBillingData(context);
					if(billingData != null)
					body += billingData.replaceAll("\n","");
				}
	        	
	        	String notificationTitle = RConf.getStr(R.string.notification_title);
	
	        	// Clears the change counters and records the notification time before posting.
	        	resetItemCounter(context);
	        	
	        	AndroidEnvironmentHandler.notifyStatusBar(
						android.R.drawable.stat_notify_sync,
			               context,
			                  DataChangeListener.REMIND_ME_SYNC_PROMOTION_NOTIF_ID,
			                   notificationTitle,
			                  body,
			                  BackgroundSync.class,
			                  true);
				
				PCBStatistics pcbStat = PCBStatistics.getInstance(context);
				pcbStat.recordActionNotification(PCBStatistics.NOTIFICATION_REMINDME);
	    	} else {
	    		
	        	String body = RConf.getStr(R.string.notification_data_changed_text);
	        	boolean isConvergedMediaSync = RConf
						.isFeatureEnabled("ConvergedMediaSync", false);

				if (isConvergedMediaSync) {
					String billingData = getBillingData(context);
					if (billingData != null)
						body += billingData.replaceAll("\n", "");
				}
	    		String notificationTitle = RConf.getStr(R.string.notification_title);
	
				resetItemCounter(context);

				AndroidEnvironmentHandler.notifyStatusBar(
						android.R.drawable.stat_notify_sync, context,
						DataChangeListener.REMIND_ME_SYNC_PROMOTION_NOTIF_ID, notificationTitle, body,
						BackgroundSync.class, true);

				PCBStatistics pcbStat = PCBStatistics.getInstance(context);
				pcbStat.recordActionNotification(PCBStatistics.NOTIFICATION_REMINDME);
	    	}
	    }
	}
	
	/**
	 * Reads the profile's SSO session id, asks the billing service for pricing info with up to
	 * mRetryCount retries, and builds a message from the response body. Returns null when that
	 * message is the subscription mode. It performs a blocking network request, which is why its
	 * caller runs on a worker thread.
	 */
	public String getBillingData(Context context){
    	//get billing data
		AndroidProfileStorageHandler storageManager = AndroidProfileStorageHandler.getInstance(context);
		SyncProfile profile = storageManager.getSelectedProfile();
		
		String sessionId = profile.getSSOSessionID(context);
		
		// initialize billing module
		String pricingURL = RConf.getMediaLibValue("PricingInfoURL", null);
		
		// compose billing data
		Billing billing = new Billing(context, pricingURL);
		billing.setMaxRetryCount(mRetryCount);
		Response response = billing.getBillingInfo(sessionId);
		
		String billingData = response.getResponseBody();
		String billingMessage = billing.createBillingMessage(billingData);
		
		// The null check comes first, so a missing message is returned as null.
		if(billingMessage != null && billingMessage.equals(MODE_SUBSCRIPTION)) {
			billingMessage = null;

		}
		return billingMessage;
	}
	/**
	 * Compares day of month, month and year from the deprecated Date getters, all in the local
	 * time zone. Example: 23:59 and 00:01 the next day give different strings, so a new
	 * notification is allowed.
	 */
	private boolean notificationHasBeenShownToday(
			long lastDayTheNotificationWasShown) {
		Date today = new Date(System.currentTimeMillis());
		Date lastNotificationDay = new Date(lastDayTheNotificationWasShown);
		
		String todayStr = today.getDate() + "." + today.getMonth() + "." + today.getYear();
		String lastNotificationDayStr = 
					lastNotificationDay.getDate() + "." + 
					lastNotificationDay.getMonth() + "." + 
					lastNotificationDay.getYear();
		
    	Log.debug("checking for current date: " + todayStr);
    	Log.debug("checking for last notification date: " + lastNotificationDayStr);
		if (todayStr.equals(lastNotificationDayStr)) {
			return true;
		} else {
			return false;
		}
	}
	
	
		
	/**
	 * Zeroes all three change counters and stores the current time, committed synchronously in one
	 * edit.
	 */
	private void resetItemCounter(Context context) {
		// reset item change counters
		SharedPreferences preferences = context.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putInt("conchanges", 0);
		editor.putInt("imgchanges", 0);
		editor.putInt("vidchanges", 0);
		// Both callers notify: recorded for the once a day check.
		editor.putLong("lastNotification", System.currentTimeMillis());
		
		editor.commit();
	}
}
