package com.norrezo.monrepertoire.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrezo.monrepertoire.customization.LocalCustomizationHandler;
import com.norrezo.monrepertoire.datatypes.AndroidDataStoreItem;
import com.norrezo.monrepertoire.datatypes.AndroidSyncProfile;
import com.norrezo.monrepertoire.services.BatteryWatchdog;
import com.norrezo.monrepertoire.services.DataChangeListener;
import com.norrezo.monrepertoire.util.BacklightListener;
import com.norrezo.monrepertoire.util.Log;
import com.norrezo.monrepertoire.util.PCBStatistics;
import com.syncclient.core.mobile.util.SimpleDateFormat;
import com.syncclient.core.syncml.datatypes.DataStoreItemFactory;
import com.syncclient.core.syncml.datatypes.SyncProfile;
import com.syncclient.core.syncml.datatypes.SyncProfileFactory;
import com.syncclient.core.syncml.handler.StorageHandlerFactory;

/**
 * Runs after device boot. It sets up the sync library factories and a default profile, and starts
 * the background services.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

	private Context context;
	/**
	 * 1000*60*60*24 = 86,400,000 ms.
	 */
	public static final long ONE_DAY = 1000*60*60*24;

	@Override
	public void onReceive(Context context, Intent intent) {
		//Init storage handler for persisting profile info
		StorageHandlerFactory.setStorageHandlerClass(AndroidPersistentStorageHandler.class);
		//Set the implementation of SimpleDateFormat and SyncProfile
	    SimpleDateFormat.setImplementation(SimpleDateFormat.class);
	    SyncProfileFactory.setImplementation(AndroidSyncProfile.class);
        DataStoreItemFactory.setImplementation(AndroidDataStoreItem.class);
		Log.debug("Android System has been restarted! (BootCompletedReceiver)");


		this.context = context;

		// launch the Backlight listener in case the screen is
		// off
		Intent i = new Intent(context, BacklightListener.class);
		// Stopping first means the start creates the service again, even if it was already
		// running.
		context.stopService(i);
		context.startService(i);
		LocalCustomizationHandler localCustomization = new LocalCustomizationHandler(context);
		localCustomization.loadLocalCustomization("settings.xml");
		//Check if a selected profile exists
		SyncProfile profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();
		// Without a selected profile, an empty "Default" profile is created and selected, so later
		// code always finds one.
		if (profile == null) {
			profile = AndroidProfileStorageHandler.getInstance(context).createEmptySyncProfile("Default");
			AndroidProfileStorageHandler.getInstance(context).setSelectedProfile(profile);
		}

		// start the battery watchdog
		i = new Intent(context, BatteryWatchdog.class);
		i.addFlags(Intent.FLAG_FROM_BACKGROUND);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(i);

		// start the Data Change Listener
		i = new Intent(context, DataChangeListener.class);
		i.addFlags(Intent.FLAG_FROM_BACKGROUND);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Log.debug("Start change data listener from Boot Completed");
		context.startService(i);

		PCBStatistics.init(context);//needed for content observer restart
		// and restart the content observer to be sure it is registered as
		// listener
		Log.debug("Start content observer from booting completedly");
		DataChangeListener.restartContentObserver();
	}

}
