/*
 * Handles incoming data SMS broadcasts. Data strings ending in :2013 go to
 * SMSSeamlessAuthReceiver, those ending in :2009 are taken over as server push messages, and all
 * others return untouched so other receivers get them. For a push, it stops the ordered broadcast,
 * waits, deletes matching push texts from the inbox and sets up the sync core and local
 * customization. It then ignores the push, asks the user on a confirmation screen, or starts the
 * BackgroundSync service with a delay array built by getTimeInterval.
 */
package com.norrezo.monrepertoire.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.norrezo.monrepertoire.ScreenConfirmServerPush;
import com.norrezo.monrepertoire.customization.LocalCustomizationHandler;
import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.datatypes.AndroidDataStoreItem;
import com.norrezo.monrepertoire.datatypes.AndroidSyncProfile;
import com.norrezo.monrepertoire.services.BackgroundSync;
import com.norrezo.monrepertoire.util.Log;
import com.norrezo.monrepertoire.util.PCBStatistics;
import com.syncclient.core.mobile.util.SimpleDateFormat;
import com.syncclient.core.syncml.datatypes.DataStoreItemFactory;
import com.syncclient.core.syncml.datatypes.SyncProfile;
import com.syncclient.core.syncml.datatypes.SyncProfileFactory;
import com.syncclient.core.syncml.handler.StorageHandlerFactory;

public class SMSBroadcastReceiver extends BroadcastReceiver {

	private static final String ACTION = "android.intent.action.DATA_SMS_RECEIVED";
	public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
	public static final Uri SMS_INBOX_CONTENT_URI = Uri.withAppendedPath(
			SMS_CONTENT_URI, "inbox");
	private static final String VALID_PATTERN = "^.*:2009$";
	public static final String FLAG_IS_SAS = "isSAS";
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		PCBStatistics.init(context);
		Log.debug("SMSBroadcastReceiver => INTENT ACTION: "
				+ intent.getAction());
		if (intent.getAction().equals(ACTION)) {
			String dataStr = intent.getDataString();
			Log.debug("SMSBroadcastReceiver => INTENT Data String: " + dataStr);

			// SMS Seamless auth SMS
			if (dataStr.matches("^.*:2013$")) {
				SMSSeamlessAuthReceiver.readSMS(context, intent);
			} else {
				if (dataStr.matches(VALID_PATTERN)) {
					// this is a SAS
				} else {
					// this is a different SMS, ignore it and let it come to
					// other receivers
					Log.debug("SMSBroadcastReceiver => Not SAS SMS, ignore and let it go to other receiver");
					return;
				}

				// Must be set before letUserConfirmPush, which reads this field instead of taking
				// a parameter.
				this.context = context;
				Log.debug("RECEIVED SAS FROM SERVER");
				// prevent the further broadcasting of this intent
				abortBroadcast();

				Bundle bundle = intent.getExtras();
				SmsMessage[] msgs = null;
				if (null != bundle) {
					Object[] pdusObj = (Object[]) bundle.get("pdus");
					msgs = new SmsMessage[pdusObj.length];
					for (int i = 0; i < pdusObj.length; i++) {
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
						msgs[i].getPdu();
					}
				}
				// Blocks the receiving thread for three seconds before the inbox scan.
				try { // wait for 3 seconds
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				getSmsDetails(context, true); // delete original from Android
												// for the case the user has it
												// in inbox

				// begin instructions for the background service
				StorageHandlerFactory
						.setStorageHandlerClass(AndroidPersistentStorageHandler.class);
				// Set the implementation of SimpleDateFormat and SyncProfile
				SimpleDateFormat.setImplementation(SimpleDateFormat.class);
				SyncProfileFactory.setImplementation(AndroidSyncProfile.class);
                DataStoreItemFactory.setImplementation(AndroidDataStoreItem.class);
				LocalCustomizationHandler localCustomization = new LocalCustomizationHandler(
						context);
				localCustomization.loadLocalCustomization("settings.xml");
				boolean serverPushEnabled = RConf.isFeatureEnabled(
						"ConfirmAutoSync", false);

				// With ConfirmAutoSync enabled, a push only proceeds for users who have subscribed
				// and may wait for confirmation; with it disabled, the sync is recorded and
				// started at once.
				if (serverPushEnabled) {
					SyncProfile profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();
					SharedPreferences prefs = context.getSharedPreferences(
							Preferences.PREFS_LAUNCHER, Context.MODE_PRIVATE);
					boolean userHasSubscribed = prefs.getBoolean(
							Preferences.HAS_SUBSCRIBED, false);
					if (!userHasSubscribed) {
						// the user has not subscribed to the service so there
						// is no need to run the payload process right now
						Log.debug("USER HAS NOT SUBSCRIBED. IGNORING SAS");
					} else {
						boolean askBeforePush = RConf.isFeatureDefaultEnabled(
								"ConfirmAutoSync", profile, false);
						if (askBeforePush) {
							// let the user be asked for confirmation
							letUserConfirmPush();
						} else {
							PCBStatistics.getInstance(context).recordActionSms(PCBStatistics.SMS_SAS, true, true);
							// run the payload process
							startBackGroundSync(context);
						}
					}
				} else {
					PCBStatistics.getInstance(context).recordActionSms(PCBStatistics.SMS_SAS, true, true);
					// run the payload process
					startBackGroundSync(context);
				}
			}
		}
	}

	private void letUserConfirmPush() {
		Intent i = new Intent(context, ScreenConfirmServerPush.class);
		i.addFlags(Intent.FLAG_FROM_BACKGROUND);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	/**
	 * Starts BackgroundSync marked as push-triggered, with media allowed, no retry yet, and a
	 * delay array whose first entry is 0 followed by the profile's auto retry values.
	 */
	public static void startBackGroundSync(Context context) {
		Log
				.debug("BACKGROUND SYNC STARTED BY SMSBroadcastReceiver");
		Intent i = new Intent(context, BackgroundSync.class);
		i.addFlags(Intent.FLAG_FROM_BACKGROUND);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("noMedia", false);
		i.putExtra("isSas", true);
		int firstDelayTimeInterval = 0;
		SyncProfile profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();
		int[] totalTimes = getTimeInterval(profile,firstDelayTimeInterval, true);
		i.putExtra("backgroundsync_delay_second", totalTimes);
		i.putExtra("try_again", 0);
		i.putExtra("type_of_trigger", 4);
		context.startService(i);

	}

	/**
	 * Scans every inbox message, newest first, and deletes any whose body contains both '@@@@' and
	 * the configured server name.
	 */
	public static void getSmsDetails(Context context, boolean unreadOnly) {
		String WHERE_CONDITION = null;
		String SORT_ORDER = "date DESC";

		Cursor cursor = context.getContentResolver().query(SMS_INBOX_CONTENT_URI,
				new String[] { "_id", "thread_id", "address", "person",
						"date", "body" }, WHERE_CONDITION, null, SORT_ORDER);
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						long messageId = cursor.getLong(0);
						String body = cursor.getString(5);
						if (body != null
								&& body.indexOf("@@@@") != -1
								&& body
										.indexOf(RConf.getStr("SASServerName",
												"O3SIS SyncML Server")) != -1) {
							// Deletes through the general sms URI, matching on the message id.
							context.getContentResolver().delete(
									SMS_CONTENT_URI, "_id == " + "'"
											+ messageId + "'", null);
						}
					}
				}
			} finally {
				cursor.close();
			}
		}

	}
	
	/**
	 * Returns the first delay followed by the feature's auto retry delays, or only the first delay
	 * when isAutoRetry is false; for example, auto retry values {30, 60} with a first delay of 0
	 * give {0, 30, 60}.
	 */
	private static int[] getTimeInterval(SyncProfile profile, int firstDelayTimeInterval, boolean isAutoRetry){
		int[] totalTimes;
		if (isAutoRetry) {
			int[] autoRetryTimes = RConf.getFeatureAutoRetryValue(profile);
			//total times: autoRetry times + 1 time manual
			totalTimes = new int[autoRetryTimes.length + 1];
			System.arraycopy(autoRetryTimes, 0, totalTimes, 1, autoRetryTimes.length);
			totalTimes[0] = firstDelayTimeInterval;
		} else {
			totalTimes = new int[]{firstDelayTimeInterval};
		}
		
		return totalTimes;
	}
}
