/*
 * Watches the device's contacts, calendar events, images and videos for changes while the user is
 * subscribed, and turns those changes into a delayed background sync or a "remind me"
 * notification. The system creates the service, and onCreate stores it in the static context and
 * registers one ContentObserver for each active data store of the selected profile. The static
 * restartContentObserver and stopContentObserver let other code re-arm or pause the observers.
 * Each observer counts its changes in shared preferences and calls checkSync. checkSync picks
 * automatic sync or the remind me path from the profile and feature flags. The remind me path
 * compares the counters and the last sync time with configured limits before it notifies and
 * resets the counters.
 */
package com.norrezo.monrepertoire.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Contacts;
import android.provider.MediaStore;

import com.gemalto.cnslibrary.request.Response;
import com.norrezo.monrepertoire.R;
import com.norrezo.monrepertoire.ScreenMain;
import com.norrezo.monrepertoire.billing.Billing;
import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.handler.AndroidEnvironmentHandler;
import com.norrezo.monrepertoire.handler.AndroidProfileStorageHandler;
import com.norrezo.monrepertoire.handler.BootCompletedReceiver;
import com.norrezo.monrepertoire.handler.Syncher;
import com.norrezo.monrepertoire.handler.db.AndroidAppointmentDB;
import com.norrezo.monrepertoire.media.MediaBackupStateHandler;
import com.norrezo.monrepertoire.media.loaders.LocalImagesLoader;
import com.norrezo.monrepertoire.media.loaders.LocalVideosLoader;
import com.norrezo.monrepertoire.util.BackgroundSyncThread;
import com.norrezo.monrepertoire.util.Log;
import com.norrezo.monrepertoire.util.PCBStatistics;
import com.syncclient.core.media.MediaItem;
import com.syncclient.core.media.MediaLoader;
import com.syncclient.core.media.MediaStateHandler;
import com.syncclient.core.syncml.datatypes.DataStoreItem;
import com.syncclient.core.syncml.datatypes.SyncProfile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Service which can notify the user of changes in the user's PIM Databases. If a change
 * is detected, a "Sync-Promotion" Notification will be show, from which the user can
 * create a Sychronization Profile to regularly synchronize changes.
 * For this Service to work, the users has to be subscribed first.
 */
public class DataChangeListener extends Service {
	/**
	 * Trigger codes passed through checkSync to BackgroundSyncThread; they differ from the data
	 * type codes 1, 2, 32 and 64 used in restartContentObserver and RConf.isDatabaseEnabled.
	 */
	public static final int IMAGE=0x01;
	public static final int VIDEO=0x02;
	public static final int CONTACT=0x03;
	public static final int CALENDAR=0x04;
	public static final int AUTO_SYNC_PROMOTION_NOTIF_ID = 43653;
	/**
	 * Id given to every remind me notification posted in this class, both the T&C one and the
	 * background sync one.
	 */
	public static final int REMIND_ME_SYNC_PROMOTION_NOTIF_ID = 23565255;
	/**
	 * Built with new rather than by the system, and used only as the outer instance for the
	 * observer inner classes, so their checkSync calls run on it; those paths read the static
	 * context, not this object's own Service state.
	 */
	private static DataChangeListener instance=new DataChangeListener();
	/**
	 * Created lazily by restartContentObserver and kept after onDestroy, so a later restart reuses
	 * the same objects.
	 */
	public static ContentObserverContacts contactsContentObserver;
	public static ContentObserverAppointments appointmentsContentObserver;
	public static ContentObserverImages imageContentObserver;
	public static ContentObserverVideos videoContentObserver;
	/**
	 * True while the matching observer is registered; restartContentObserver skips a store whose
	 * flag is set, and stopContentObserver and onDestroy clear the flags.
	 */
	private static boolean isObserverContactAlive=false;
	private static boolean isObserverCalendarAlive=false;
	private static boolean isObserverImageAlive=false;
	private static boolean isObserverVideoAlive=false;
	/**
	 * Set in onCreate and cleared in onDestroy; the static start and stop methods do nothing while
	 * it is false, because they depend on context.
	 */
	private static boolean hasCreated=false;
    /**
     * Static, so the media detection in init runs at most once per process even though both start
     * callbacks call init.
     */
    private static boolean isInited=false;
    /**
     * Passed to Billing.setMaxRetryCount in getBillingData.
     */
    private static final int mRetryCount=3;
   
	/**
	 * The running service, stored in onCreate; static methods, the observers and the instance
	 * created in the field above all reach preferences and the content resolver through it.
	 */
	private static Context context;
	/**
	 * Billing message value that getBillingData treats as "no billing text to show".
	 */
	private static final String MODE_SUBSCRIPTION = "subscription";
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind; the service works only when started.
		return null; // currently never used... !
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The framework's onStartCommand calls onStart, so init runs twice per start; the isInited
		// flag makes the second call a no-op.
		int ret = super.onStartCommand(intent, flags, startId);

		init();

		return ret;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
	    super.onStart(intent, startId);

	    init();
	}
	

    /**
     * One-time start work: with the SelectiveBackup feature on, it loads every local image and
     * video once and feeds each one to the media state handler. The "existing_media_detected"
     * preference keeps the scan from running again in later processes.
     */
    private void init() {
        if (!isInited) {
            isInited=true;
    
            boolean isSelectiveBackup = RConf.isFeatureEnabled("SelectiveBackup", false);
            // Detect the already existing media only once
            if (isSelectiveBackup && !hasExistingMediaDetected()) {
                // Final so the anonymous listener below can capture it.
                final MediaStateHandler stateHandler = MediaBackupStateHandler.getInstance(context);
                MediaLoader.MediaLoadedListener listener = new MediaLoader.MediaLoadedListener() {
                    @Override
                    public void onMediaLoaded(MediaItem media) {
                        if (media != null) {
                            // Each loaded item is passed with false.
                            stateHandler.unmarkMediaForSync(media, false);
                        }
                        else { // no more media to be loaded!
                            // The null item that ends loading is passed on with true.
                            stateHandler.unmarkMediaForSync(media, true);
                        }
                    }
                    
                    // Left empty; the end of loading reaches the state handler through the null
                    // item above.
                    @Override
                    public void onAllMediaLoaded() {
                    }
                };
                
                // Create both and start loading the local images and videos
                LocalImagesLoader imagesLoader = new LocalImagesLoader(context, listener);
                // Both loaders share the one listener, so images and videos go to the same state
                // handler.
                LocalVideosLoader videosLoader = new LocalVideosLoader(context, listener);
                
                imagesLoader.start();
                videosLoader.start();
                
                // The flag is written as soon as the loaders are started, not when they finish, so
                // an interrupted scan is not repeated.
                setExistingMediaDetected();
            }
        }
    }
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before restartContentObserver, which reads context.
		context = this;
		
		// Set before the restart call, which returns early while this is false.
		hasCreated = true;
		
		// Re-register change observers only if no synchronization is running...
        if (!Syncher.getInstance().isSynchronizing())
        {
            // During a sync the observers stay unregistered here, which relies on
            // restartContentObserver being called once the sync ends.
            restartContentObserver();
        }
	}
	

	@Override
	public void onDestroy() {
		
		// Unregisters every observer that exists, whatever its alive flag says, since the service
		// is going away.
		Log.debug("Contacts Content Observer shutting down...");
		// An observer is null when its data store was never active.
		if (contactsContentObserver != null)
			getContentResolver().unregisterContentObserver(contactsContentObserver);
		
		Log.debug("MediaContentObserver shutting down...");

        if (imageContentObserver != null)
            getContentResolver().unregisterContentObserver(imageContentObserver);
        if (videoContentObserver != null)
            getContentResolver().unregisterContentObserver(videoContentObserver);
        
        Log.debug("AppointmentsContentObserver shutting down...");
		if (appointmentsContentObserver != null)
			getContentResolver().unregisterContentObserver(appointmentsContentObserver);
		
		
		// From here on, restartContentObserver and stopContentObserver return without doing
		// anything. A later onCreate registers every observer again.
		hasCreated = false;
		// Clearing the flags lets the next onCreate register every active store again.
		isObserverContactAlive = isObserverCalendarAlive = isObserverImageAlive = isObserverVideoAlive = false;
		
		super.onDestroy();
	}

	/** Starts listening for data changes 
	 * Restart Listener every time a sync is successfully finished!
	 */
	public static void restartContentObserver(){
	    // Safe to call at any time; before onCreate or after onDestroy it returns at once.
	    if (!hasCreated)
            return;
	    
		// initialize statistics
        PCBStatistics.init(context);
	    
		//get profile
		AndroidProfileStorageHandler storageHandler = AndroidProfileStorageHandler.getInstance(context);
		// The selected profile decides which stores are watched; an inactive store gets no
		// observer, and an observer that is already registered is not removed here if its store
		// became inactive.
		SyncProfile profile = storageHandler.getSelectedProfile();
		
        Hashtable dataStoreItemList = profile.getDataStoreItemList();
        
        // check for all active dataStoreItem
        for (Enumeration pos = dataStoreItemList.elements(); pos.hasMoreElements(); ) {
            DataStoreItem dsi = (DataStoreItem)pos.nextElement();
            // Inactive stores are skipped entirely; only stopContentObserver or onDestroy
            // unregisters their observers.
            if(!dsi.isActive()) continue;

            // Type codes 1, 2, 32 and 64 match the codes each observer later checks with
            // RConf.isDatabaseEnabled.
            switch (dsi.getDataType()) {
            
                case 1: // contacts
                	// Already registered, so a second restart leaves this observer as it is.
                	if(isObserverContactAlive)
                        break;
                	if (contactsContentObserver == null) {
                	    // The inner class needs an outer instance, so the static instance field is
                	    // used.
                	    contactsContentObserver=instance.new ContentObserverContacts();
                	}
                	Log.debug("Contact Content Observer starting...");

                	// Unregistering first ensures the same observer is not registered twice on the
                	// resolver.
                	context.getContentResolver().unregisterContentObserver(contactsContentObserver);
                	// Older platforms expose contacts through the legacy Contacts.People URI;
                	// newer ones use the ContactsContract authority. The descendants flag is true
                	// so changes to single contacts are reported too.
                	if(!AndroidEnvironmentHandler.isNewSDK()){
                		context.getContentResolver().registerContentObserver(Contacts.People.CONTENT_URI, true, contactsContentObserver);
                	}else{
                		context.getContentResolver().registerContentObserver(Uri.parse("content://com.android.contacts/contacts"), true, contactsContentObserver);
                	}
    				
    				isObserverContactAlive = true;
                    break;
                    
                case 2: // appointments
                    if(isObserverCalendarAlive)
                        break;
                    if (appointmentsContentObserver == null) {
                        appointmentsContentObserver=instance.new ContentObserverAppointments();
                    }
                    Log.debug("Appointment Content Observer starting...");

                    context.getContentResolver().unregisterContentObserver(appointmentsContentObserver);
                    // Descendants flag true, so a change to any single event under the events URI
                    // also notifies.
                    context.getContentResolver().registerContentObserver(AndroidAppointmentDB.getEventsUri(),
                                                                         true,
    																	 appointmentsContentObserver);
    				
    				isObserverCalendarAlive = true;
                    break;
                    
                case 32: // images
                    if(isObserverImageAlive)
                        break;
                    if (imageContentObserver == null) {
                        imageContentObserver=instance.new ContentObserverImages();
                    }
                    Log.debug("Image Content Observer starting up...");

                    context.getContentResolver().unregisterContentObserver(imageContentObserver);
                    // With the descendants flag false, only notifications sent for this exact URI
                    // or an ancestor reach the observer, not those sent for a single item's URI.
                    context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                                         false,
                                                                         imageContentObserver);
                    isObserverImageAlive = true;
                    break;

                case 64: // videos
                    if(isObserverVideoAlive)
                        break;
                    if (videoContentObserver == null) {
                        videoContentObserver=instance.new ContentObserverVideos();
                    }
                    Log.debug("Video Content Observer starting up...");
                    
                    context.getContentResolver().unregisterContentObserver(videoContentObserver);
                    // Same registration as images, on the external video table.
                    context.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                                         false,
                                                                         videoContentObserver);
                    isObserverVideoAlive = true;
                    break;
                    
            }
        }

	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		
		Log.debug("onUnbind PIMChangeListener");
		return super.onUnbind(intent);
	}
	
	/**
	 * Stops listening for database changes.
	 */
	public static void stopContentObserver(){
	    // Unlike onDestroy this leaves hasCreated true, so a later restartContentObserver can
	    // register the observers again.
	    if (!hasCreated)
            return;
	    
        // A missing context or resolver only logs, and the alive flags stay unchanged.
        if(context==null){
			Log.debug("context: "+context);
		}else if (context.getContentResolver() == null){
			Log.debug("context.getContentResolver(): "+context.getContentResolver());
		}else{
		    // An observer is unregistered only if it exists and is marked alive; its flag is then
		    // cleared so restartContentObserver will register it again.
		    if (contactsContentObserver != null && isObserverContactAlive) {
    			Log.debug("Contacts Content Observer shutting down...");
    			Log.debug("contactsContentObserver: "+contactsContentObserver);
    			context.getContentResolver().unregisterContentObserver(contactsContentObserver);
    			isObserverContactAlive = false;
		    }

		    if (imageContentObserver != null && isObserverImageAlive) {
                Log.debug("Image Content Observer shutting down...");
                context.getContentResolver().unregisterContentObserver(imageContentObserver);
                isObserverImageAlive = false;
            }

            if (videoContentObserver != null && isObserverVideoAlive) {
                Log.debug("Video Content Observer shutting down...");
                context.getContentResolver().unregisterContentObserver(videoContentObserver);
                isObserverVideoAlive = false;
            }
		    
		    if (appointmentsContentObserver != null && isObserverCalendarAlive) {
    			Log.debug("Appointments Content Observer shutting down...");
    			context.getContentResolver().unregisterContentObserver(appointmentsContentObserver);
    			isObserverCalendarAlive = false;
		    }
			
			Log.debug("Stop Content Observer");
		}
	}
	
	
	
	/**
	 * Counts contact changes and starts the sync check; unlike the other observers it merges
	 * bursts of notifications into one counted change.
	 */
	public class ContentObserverContacts extends ContentObserver{
		/**
		 * Holds the last change time read from the "lastChange" preference; the stored value, not
		 * this field, is what lasts between calls.
		 */
		private long lastChange;
		private long time;
		
		public ContentObserverContacts() {
			// With a null Handler the framework calls onChange directly on the thread that
			// delivers the notification, so these observers do not depend on a looper.
			super(null);
		}
		
		/**
		 * Synchronized so overlapping notifications run one after another and the
		 * read-modify-write of the counters does not interleave.
		 */
		public synchronized void onChange(boolean selfChange) {
			// Nothing is counted while contacts are disabled in the configuration or while a sync
			// runs, so changes made by the sync itself are not counted.
			if (RConf.isDatabaseEnabled(1)
                && !Syncher.getInstance().isSynchronizing()) {
				Log.debug("CONTACT OBSERVER NOTIFIED! CONTACT DATABASE CHANGED!");

	            boolean userHasSubscribed = false;
	            
	            // This observer may be notified repeatedly for a single contact change.
	            // Notifications less than one second apart are counted as one change.
                if (context != null) {
                    // The same preference file holds the subscription flag, all four change
                    // counters and the notification timestamp shared with checkRemindMeSync and
                    // resetItemCounter.
                    SharedPreferences settings = context.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);

                    userHasSubscribed = settings.getBoolean("hassub", false);
                    
                    // Contact Changes
                    int contactChanges = settings.getInt("conchanges", 0 );
                    // Example: a stored time of 10000 and a notification at 10500 gives 10500 <
                    // 11000, so only the time is rewritten; another at 11200 is also merged
                    // because 11200 < 11500. A burst with gaps under one second therefore counts
                    // once.
                    lastChange = settings.getLong("lastChange", 0);
                    time = System.currentTimeMillis();
                    if(time < lastChange+1000){
                    	Log.debug("Last observer notification was less than 1 second ago. we assume its the same contact.");
                    	// write back only the time from the contact change
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putLong("lastChange", time);
                        editor.commit();
                    	return;
                    }
                    
                    // The counter and the new time go into one commit.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("conchanges", contactChanges+1);
                    editor.putLong("lastChange", time);
                    editor.commit();
                    
                    Log.debug("Contact Change Count: "+(contactChanges+1));
                }
                
                // Without a context or a subscription, the change is counted (if possible) but no
                // sync check runs.
                if (context != null && userHasSubscribed) {
                    checkSync(CONTACT);
                    super.onChange(selfChange);
                }
                else {
                    Log.debug("SYNC ON CHANGE WILL NOT BE INITIATED: user has not subscribed!");
                }
			}
		}
		
	}
	
	
	
	/**
	 * Same flow as the contact observer but with no one second merging, so every notification adds
	 * one to "apptchanges".
	 */
	private class ContentObserverAppointments extends ContentObserver{

		public ContentObserverAppointments() {
			super(null);
		}
		
		public void onChange(boolean selfChange) {
			// Type code 2 matches the appointments case in restartContentObserver.
			if (RConf.isDatabaseEnabled(2) && !Syncher.getInstance().isSynchronizing()) {
				Log.debug("APPOINTMENT OBSERVER NOTIFIED! APPOINTMENT DATABASE CHANGED!");

	            boolean userHasSubscribed = false;
	            if (context != null) {
                    SharedPreferences settings = context.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);
                    userHasSubscribed = settings.getBoolean("hassub", false);
                    
                    // Calendar Entry Changes
                    int appointmentChanges = settings.getInt("apptchanges", 0 );
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("apptchanges", appointmentChanges+1);
                    editor.commit();

                    Log.debug("Appointment Change Count: "+(appointmentChanges+1));
	            }
	            
                // checkSync receives CALENDAR as the trigger.
                if (context != null && userHasSubscribed) {
                    checkSync(CALENDAR);
                    super.onChange(selfChange);
                }
                else {
                    Log.debug("SYNC ON CHANGE WILL NOT BE INITIATED: user has not subscribed!");
                }
			}
		}
	}
	

    /**
     * Counts image changes in "imgchanges" and starts the sync check.
     */
    private class ContentObserverImages extends ContentObserver{

        public ContentObserverImages() {
            super(null);
        }
        
        /**
         * Older platforms call this one-argument form; it forwards to the two-argument form, which
         * newer platforms call directly, so both paths share one body.
         */
        public synchronized void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
        
        /**
         * The uri argument is not used; any change to the image table is counted as one change.
         */
        public synchronized void onChange(boolean selfChange, Uri uri) {
            if (RConf.isDatabaseEnabled(32)
                && !Syncher.getInstance().isSynchronizing()) {
                Log.debug("IMAGE OBERSEVER NOTIFIED!");

                boolean userHasSubscribed = false;
                
                if (context != null) {
                    SharedPreferences settings = context.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);
                    userHasSubscribed = settings.getBoolean("hassub", false);
                    
                    int imageChanges = settings.getInt("imgchanges", 0 );
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("imgchanges", imageChanges+1);
                    editor.commit();

                    Log.debug("IMAGE CHANGES = "+(imageChanges+1));
                }
                
                if (context != null && userHasSubscribed) {
                    checkSync(IMAGE);
                    super.onChange(selfChange);
                }
                else {
                    Log.debug("SYNC ON CHANGE DOING NOTHING: user has not subscribed!");
                }
            }
        }
    }
    
    
    /**
     * Same as the image observer, for the video table and the "vidchanges" counter.
     */
    private class ContentObserverVideos extends ContentObserver{
        
        public ContentObserverVideos() {
            super(null);
        }
        
        public synchronized void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
        
        /**
         * Type code 64 matches the videos case in restartContentObserver.
         */
        public synchronized void onChange(boolean selfChange, Uri uri) {
            if (RConf.isDatabaseEnabled(64)
                && !Syncher.getInstance().isSynchronizing()) {
                Log.debug("VIDEO OBERSEVER NOTIFIED!");
      
                boolean userHasSubscribed = false;
                
                if (context != null) {
                    SharedPreferences settings = context.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);
                    userHasSubscribed = settings.getBoolean("hassub", false);
                    
                    int videoChanges = settings.getInt("vidchanges", 0 );
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("vidchanges", videoChanges+1);
                    editor.commit();

                    Log.debug("VIDEO CHANGES = "+(videoChanges+1));
                }
                
                if (context != null && userHasSubscribed) {
                    checkSync(VIDEO);
                    super.onChange(selfChange);
                }
                else {
                    Log.debug("SYNC ON CHANGE DOING NOTHING: user has not subscribed!");
                }
            }
        }
    }
	
	
	/**
	 * Picks how to react to a change from the selected profile: sync type 0 follows the app's
	 * precaution settings, sync type 1 with background sync on schedules an automatic sync, and
	 * any other sync type with background sync on goes to the remind me check. With background
	 * sync other than 1, nothing happens.
	 */
	private void checkSync(int trigger)
	{
        // Get the Profile
        AndroidProfileStorageHandler storageHandler = AndroidProfileStorageHandler.getInstance(context);
        SyncProfile profile = storageHandler.getSelectedProfile();
        // Read once here and passed to getTimeInterval for both automatic branches.
        boolean isAutoRetry = RConf.isFeatureEnabled("SyncAutoRetry", false);

        // No sync type chosen in the profile: use the remind me or the automatic sync precautions
        if(profile.getSyncType() == 0)
        {
            // When remind me is available it takes precedence; automatic sync is only considered
            // if remind me is not enabled at all.
            if(SyncPrecautions.isRemindMeEnabled()) {
                
                // Remind me enabled by default?
                if(SyncPrecautions.isRemindMeDefaultEnabled(context)) {
                    // Remind me is available but off by default, so nothing happens.
                    checkRemindMeSync();
                }
                
            }
            else {
            
                // If Automatic Sync is enabled
                if(SyncPrecautions.isAutoSyncEnabled() && SyncPrecautions.isAutoSyncDefaultEnabled(context)) {
                    
                    // Example: with auto retry off, getTimeInterval returns {120}, so a single
                    // sync is scheduled two minutes after the change.
                    int delay = 120; // in seconds
                    int[] totalTimes = getTimeInterval(profile, delay, isAutoRetry);
                    BackgroundSyncThread.start(context, 
                                               trigger, true, 
                                               totalTimes, 0, 
                                               2,
                                               -1);
                }
            }
        }
        else
        {
            // Background sync has to be 1 for either the automatic or the remind me path to run.
            int backgroundSync = profile.getBackgroundSync();

            if(backgroundSync == 1)
            {
                if(profile.getSyncType() == 1)
                {
                    int delay = 120; // in seconds
                    int[] totalTimes = getTimeInterval(profile, delay, isAutoRetry);

                     BackgroundSyncThread.start(context, trigger, true, totalTimes, 0, 
                                                2,
                                                -1);
                }
                else
                {
                    // Any sync type other than 0 or 1 with background sync on uses the remind me
                    // check.
                    checkRemindMeSync();
                }
             }
        }

	}

	
	/**
	 * Shows the remind me notification if no successful sync happened within the configured
	 * number of days or if enough items have changed.
	 */
	private void checkRemindMeSync() {
	    // Any exception, including a NumberFormatException from the configured limits below, is
	    // caught here and only logged, so a bad value silences remind me without stopping the
	    // observers.
	    try {
    	    Log.debug("Checking for Remind Me Sync...");
    	    
    	    if (Syncher.getInstance().isSynchronizing()) {
    	        Log.debug("Not performing Remind Me sync check. A synchronization is already running...");
    	        // Counters are cleared even though no check ran, which also stamps
    	        // "lastNotification" and so blocks another remind me notification for the rest of
    	        // the day.
    	        resetItemCounter();
            }
            else {
        	    //get profile
        		AndroidProfileStorageHandler storageHandler = AndroidProfileStorageHandler.getInstance(context);
        		SyncProfile profile = storageHandler.getSelectedProfile();
        		
        		// Without a recorded sync end, lastSync equals now, so the time-based branch below
        		// cannot fire and only the change count can trigger a notification.
        		long lastSync = System.currentTimeMillis(); // its now!
        		// use the end time of the last sync if there is one
        		if(profile.getSyncEnd() != null) {
        		    lastSync = (profile.getSyncEnd()).getTime();
        		}

        		long now = System.currentTimeMillis();
        	
        		
        		// -- NUMBER OF CHANGES --
        		// Contact Changes
                SharedPreferences settings = context.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);
                // A missing timestamp reads as 0, which falls on a past day, so the first check is
                // not treated as shown today.
                int contactItemsChanged = settings.getInt("conchanges", 0);
                long lastDayTheNotificationWasShown = settings.getLong("lastNotification", 0);

        		
        		// Image Changes
        		int imageItemsChanged = settings.getInt("imgchanges", 0);
        		
        		// Video Changes
        		int videoItemsChanged = settings.getInt("vidchanges", 0);
        		
        		// Appointment Changes
        		int appointmentItemsChanged = settings.getInt("apptchanges", 0);
        		
                // Check if user and/or share client has subscribed....
                boolean userHasSubscribed = settings.getBoolean("hassub", false);
                

                // ---------------- settings ----------------

        		boolean isToDisplayTnC = RConf.isFeatureEnabled("TermsAndConditions", true);
        		
                // check if notification has been shown already today!
                if(notificationHasBeenShownToday(lastDayTheNotificationWasShown)) {
                    // Counters are left as they are, so changes keep adding up until a later day's
                    // check.
                    Log.debug("We have already seen the notification for remind me sync today. skipping till tomorrow!");
                }
                else {
                    String text = RConf.getStr(R.string.notification_data_changed_text);
                    String title = RConf.getStr(R.string.notification_title);
                    // Default limits are 15 changes and 7 days when the configuration has no
                    // values.
                    String strValue = RConf.getStr("RemindMeNoOfChanges", "15");
                    int remindMeNoOfChangesVal = Integer.parseInt(strValue);
                    
                    int remindMeTimerInterval = Integer.parseInt(RConf.getStr("RemindMeTimerInterval", "7"));
                    
                    Log.debug("TOTAL CHANGES: "+(contactItemsChanged+imageItemsChanged+videoItemsChanged+appointmentItemsChanged));
                    Log.debug("CON CHANGES: "+contactItemsChanged);
                    Log.debug("VID CHANGES: "+videoItemsChanged);
                    Log.debug("IMG CHANGES: "+imageItemsChanged);
                    Log.debug("APT CHANGES: "+appointmentItemsChanged);
                    Log.debug("LAST SYNC WAS: "+lastSync);
                    Log.debug("1 WEEK BACK..: "+(now-(BootCompletedReceiver.ONE_DAY*remindMeTimerInterval)));
                    
                    // REMIND ME for NO SYNC IN THE TIMER INTERVAL ---------############
                    if(lastSync < (now-(BootCompletedReceiver.ONE_DAY*remindMeTimerInterval))) {
                        // Example: with an interval of 7, a last sync end older than now minus 7
                        // times ONE_DAY takes this branch, whatever the change counts are.
                        Log.debug("we have not synchronized successfully in one week. show notification.");
                                            
                        // Check if user has subscribed to the autosync recovery program
                        if(!userHasSubscribed) {
                            // Send Notification to take user to Terms & Conditions screen:
                            if(isToDisplayTnC) {
                                Log.debug("show notification -> end up in T&C screen");
                                
                                // Show Notification in Statusbar
                                AndroidEnvironmentHandler.notifyStatusBar(android.R.drawable.stat_notify_sync,
                                                                          context,
                                                                          REMIND_ME_SYNC_PROMOTION_NOTIF_ID,
                                                                          title,
                                                                          text, 
                                                                          ScreenMain.class,
                                                                          false);

                                // Records the notification only when it was actually shown; the
                                // counters are reset below in both cases.
                                PCBStatistics.getInstance(context).recordActionNotification(PCBStatistics.NOTIFICATION_REMINDME);
                            }
                            // reset change counters
                            resetItemCounter();
                        }
                        else {
                            // For a subscribed user, checkRemindMeDependencies decides whether to
                            // notify and resets the counters itself on the paths that notify.
                            Log.debug("continue with remind me flow... checking dependencies...");
                            // all fine.
                            checkRemindMeDependencies();
                        }
                        
                    }
                    // REMIND ME for ITEM CHANGES ---------############
                    else if((contactItemsChanged+imageItemsChanged+videoItemsChanged+appointmentItemsChanged) >= remindMeNoOfChangesVal) {
                        // Example: 5 contact, 4 image, 3 video and 3 appointment changes sum to
                        // 15, which meets the default limit of 15; a sum of 14 leaves the counters
                        // and shows nothing.
                        Log.debug("more than 15 items have been changed. show notification.");
                        
                        // Check if user has subscribed to the autosync recovery program
                        if(!userHasSubscribed) {
                            // Send Notification to take user to Terms & Conditions screen:
                            if(isToDisplayTnC) {
                                // Same T&C notification as the time-based branch, sent to
                                // ScreenMain.
                                Log.debug("show notification -> end up in T&C screen");
                                
                                // Show Notification in Statusbar
                                AndroidEnvironmentHandler.notifyStatusBar(android.R.drawable.stat_notify_sync,
                                                                          context,
                                                                          REMIND_ME_SYNC_PROMOTION_NOTIF_ID,
                                                                          title,
                                                                          text, 
                                                                          ScreenMain.class,
                                                                          false);

                                PCBStatistics.getInstance(context).
                                  recordActionNotification(PCBStatistics.NOTIFICATION_REMINDME);
                            }
                            // reset change counters
                            resetItemCounter();
                        }
                        else {
                            // Same dependency check as the time-based branch.
                            Log.debug("continue with remind me flow... checking dependencies...");
                            // all fine.
                            checkRemindMeDependencies();
                        }
                    }
                }
            }
		}catch(Exception ex){ 
			ex.printStackTrace();
			// Logs under the "O3SIS" tag with the stack trace; nothing is retried.
			android.util.Log.d("O3SIS",ex.getMessage(),ex);
		}
	}
	
	
	
    /**
     * Compares day of month, month and year of the two times in the default time zone; both sides
     * use the same zero-based month and the same year offset, so equal dates give equal strings.
     * Example: a notification at 09:00 and a check at 23:00 on the same local day both give the
     * same "d.m.y" string, so the method returns true.
     */
    private boolean notificationHasBeenShownToday(long lastDayTheNotificationWasShown) {
        Date now = new Date(System.currentTimeMillis());
        Date lastDay = new Date(lastDayTheNotificationWasShown);
        String nowStr = now.getDate()+"."+now.getMonth()+"."+now.getYear();
        String lastStr = lastDay.getDate()+"."+lastDay.getMonth()+"."+lastDay.getYear();
        Log.debug("checking for current date: "+nowStr);
        Log.debug("checking for last notification date: "+lastStr);
        return nowStr.equals(lastStr);
    }



    /**
     * Last gate before the remind me notification for a subscribed user: low battery stops it,
     * roaming needs the user's roaming default to be on, and otherwise a notification that opens
     * BackgroundSync with a delay of 0 is posted.
     */
    private void checkRemindMeDependencies(){
        // Get the Profile
        AndroidProfileStorageHandler storageHandler = AndroidProfileStorageHandler.getInstance(context);
        SyncProfile profile = storageHandler.getSelectedProfile();
        
        // Battery is checked against the selected profile's settings.
        boolean batteryOkay = AndroidEnvironmentHandler.isBatteryOkay(context, profile);
        boolean batteryFeatureEnabled = RConf.isFeatureEnabled("LowBattery", true);
        
        Log.debug("batteryOkay="+batteryOkay);
        Log.debug("batteryFeatureEnabled="+batteryFeatureEnabled);
        
        // Returning here keeps the counters and does not stamp "lastNotification", so the next
        // counted change repeats the whole check.
        if(batteryFeatureEnabled && !batteryOkay){
        	Log.debug("battery feature enabled and battery is NOT ok. cancelling background sync.");
            return;
        }

        // Roaming is only checked when the SyncOnRoaming feature exists; with the feature off,
        // roaming is ignored and the else branch runs.
        boolean roamingSwitchEnabled = RConf.isFeatureEnabled("SyncOnRoaming", true);
        boolean isRoaming = AndroidEnvironmentHandler.isRoaming(context);
        boolean isAutoRetry = RConf.isFeatureEnabled("SyncAutoRetry", false);
        int delay;
        
        // Check if roaming is enabled by the user
        if(roamingSwitchEnabled && isRoaming)
        {
            // Per-profile default for syncing on roaming; when it is false nothing is shown and
            // the counters are kept.
            boolean roamingEnabled = RConf.isFeatureDefaultEnabled("SyncOnRoaming", profile, true); 
        	if(roamingEnabled){
        		
        	    // message for roaming messages
                String text = RConf.getStr(R.string.notification_data_changed_text_roaming);
                
                // if the media library is enabled, we need to get the billing info
                if(RConf.isFeatureEnabled("ConvergedMediaSync", false)) {
                    // Billing text is added only with ConvergedMediaSync on and only if
                    // getBillingData returns a message.
                    String billData = getBillingData();
                    if(billData != null){
                    	// Line breaks are removed so the billing text joins the single-line
                    	// notification text.
                    	text = text + billData.replaceAll("\n", "");
                    }
                }
                
                String title = RConf.getStr(R.string.notification_title);

                // reset items counter
                resetItemCounter();
                
                // get time interval for adapted sync
                delay = 0; // in seconds
                // Example: with auto retry off the array is {0}, so the sync starts at once when
                // the notification is used.
                int totalTimes[] = getTimeInterval(profile, delay, isAutoRetry);
                // These extras travel with the notification to BackgroundSync.
                Hashtable<String, Object> para = new Hashtable<String, Object>();
                para.put("try_again", 0);
                para.put("backgroundsync_delay_second", totalTimes);
                para.put("type_of_trigger", 2);

                
                // Show Notification in Statusbar
                AndroidEnvironmentHandler.notifyStatusBar(android.R.drawable.stat_notify_sync,
                                                          context,
                                                          REMIND_ME_SYNC_PROMOTION_NOTIF_ID,
                                                          title,
                                                          text,
                                                          BackgroundSync.class,
                                                          para,
                                                          true);

                // Recorded as a remind me notification, the same as on the T&C path.
                PCBStatistics.getInstance(context).
                  recordActionNotification(PCBStatistics.NOTIFICATION_REMINDME);
           }  
        }
        // Show notification that changes have occurred here
        else{
            // Same notification as the roaming branch, with the regular text instead of the
            // roaming one.
            String text = RConf.getStr(R.string.notification_data_changed_text);
            
            // if the media library is enabled, we need to get the billings stuff
            if(RConf.isFeatureEnabled("ConvergedMediaSync", false)) {
                String billData = getBillingData();
                if(billData != null){
                    text = text + billData.replaceAll("\n", "");
                }
            }
            
            String title = RConf.getStr(R.string.notification_title);

            // reset items counter
            resetItemCounter();
            
            
            // get time interval for adapted sync
            delay = 0; // in seconds
            // Same delay array as the roaming branch.
            int totalTimes[] = getTimeInterval(profile, delay, isAutoRetry);
            Hashtable<String, Object> para = new Hashtable<String, Object>();
            para.put("try_again", 0);
            para.put("backgroundsync_delay_second", totalTimes);
            para.put("type_of_trigger", 2);

            // Show Notification in Statusbar
            AndroidEnvironmentHandler.notifyStatusBar(android.R.drawable.stat_notify_sync,
                                                      context,
                                                      REMIND_ME_SYNC_PROMOTION_NOTIF_ID,
                                                      title,
                                                      text,
                                                      BackgroundSync.class,
                                                      para,
                                                      true);

            // Recorded the same way as on the roaming branch.
            PCBStatistics.getInstance(context).recordActionNotification(PCBStatistics.NOTIFICATION_REMINDME);
        }
        
    }
    
    
    
    /**
     * @return the billing message, or null if there is none or it is the subscription mode
     */
    public String getBillingData(){
        // get the billings data
        AndroidProfileStorageHandler storageHandler = AndroidProfileStorageHandler.getInstance(context);
        SyncProfile profile = storageHandler.getSelectedProfile();
        // The profile's session id is sent with the billing request.
        String sid = profile.getSSOSessionID(context);
        // No default address is given, so a missing PricingInfoURL passes null to Billing.
        String billUrl = RConf.getMediaLibValue("PricingInfoURL", null);
        String billData = null;
        
        //create a new billing instance
        Billing billing = new Billing(context, billUrl);

        //set max retry count:
        billing.setMaxRetryCount(mRetryCount);

        //get the billing data via this new instance
        Response response = billing.getBillingInfo(sid);
        
        //create a output message for this billing data
        String billingInfo = billing.createBillingMessage(response.getResponseBody());
        // A null message or the subscription mode value means there is no text to append.
        if(billingInfo!=null && !billingInfo.equals(MODE_SUBSCRIPTION)){
            billData = billingInfo;
        }
        return billData;
    }
    
    
    
    
	/**
	 * All four change counters are cleared in one commit. The contact observer's "lastChange" time
	 * is kept. Each call ends a remind me check, with a notification unless a sync runs or the
	 * T&C notification is off, so the time is also recorded as "lastNotification" for the once a
	 * day check.
	 */
	private void resetItemCounter(){

        // reset correct number of changes by 0
		SharedPreferences settings = context.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);
		// The editor gathers all five values so they are written together by the commit below.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("conchanges", 0);
		editor.putInt("imgchanges", 0);
		editor.putInt("vidchanges", 0);
		editor.putInt("apptchanges", 0);
		// The current time is what notificationHasBeenShownToday later compares against.
		editor.putLong("lastNotification", System.currentTimeMillis());
		editor.commit();
		
	}

	/**
	 * Kept in "O3SISPrefs", a different file from the change counters, so resetItemCounter never
	 * touches it.
	 */
	private boolean hasExistingMediaDetected() {
        SharedPreferences settings = getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
        
        return settings.getBoolean("existing_media_detected", false);
    }
	
	/**
	 * commit writes synchronously, so the flag is saved before init returns.
	 */
	private void setExistingMediaDetected() {
	    SharedPreferences settings = getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        editor.putBoolean("existing_media_detected", true);
        editor.commit();
	}

    
    /**
    * If there a repeated sync times they will be return as 1D array. The first
    * element contains the first delay time in second. If there aren't more repeat
    * sync times this array contains only firstDealyTimeInterval
    *
    * @param firstDealyTimeInterval delay in second of first sync
    * @return delay times of repeat sync. Unit: second
    */
   private int[] getTimeInterval(SyncProfile profile, int firstDealyTimeInterval, boolean isAutoRetry)
   {
	   // Result: index 0 holds the first delay and any later entries hold the retry delays, all in
	   // seconds.
	   int totalTimes[] = null;
	   
	   if (isAutoRetry)
	   {
		   // Retry delays come from the configuration for the given profile.
		   int autoRetryUnitTimes[] = RConf.getFeatureAutoRetryValue(profile);
		   totalTimes=new int[autoRetryUnitTimes.length+1];
		   // The retry values are shifted up by one, leaving index 0 free. Example: retry values
		   // {300, 600} with a first delay of 120 give {120, 300, 600}.
		   System.arraycopy(autoRetryUnitTimes, 0, totalTimes, 1, autoRetryUnitTimes.length);

		   // The first sync delay time is always the firstDealyTimeInterval parameter.
		   totalTimes[0] = firstDealyTimeInterval;
	   
       } else 
       {
           // Without auto retry the array has only the first delay, for example {120} from
           // checkSync or {0} from the remind me notification.
           totalTimes = new int[1];
           totalTimes[0] = firstDealyTimeInterval;
       }

       return totalTimes;
   }
	
}
