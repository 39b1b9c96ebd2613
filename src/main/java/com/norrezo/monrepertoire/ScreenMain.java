/*
 * Entry screen that starts background services and sends the user to the right screen. onCreate
 * restarts the backlight service, resets the password keeper on a launcher start, cancels a
 * notification, inflates the layout and records the first app open. It then redirects to the terms
 * screen if the user has not subscribed and the feature is on, or to the welcome wizard if
 * isToDisplayWelcome() returns non-null. Otherwise it opens ScreenSync when a sync is running and
 * not aborted, and starts the battery watchdog and, when no sync runs, the data change listener.
 * The sync button runs a chain: network check, then storage check, then battery check, then
 * ScreenSync marked as manual. The storage and battery checks each ask for confirmation when they
 * fail.
 */
package com.norrezo.monrepertoire;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.handler.AndroidEnvironmentHandler;
import com.norrezo.monrepertoire.handler.AndroidProfileStorageHandler;
import com.norrezo.monrepertoire.handler.PasswordKeeper;
import com.norrezo.monrepertoire.handler.Syncher;
import com.norrezo.monrepertoire.services.BatteryWatchdog;
import com.norrezo.monrepertoire.services.DataChangeListener;
import com.norrezo.monrepertoire.util.BacklightListener;
import com.norrezo.monrepertoire.util.Log;
import com.norrezo.monrepertoire.util.MessageHandler;
import com.norrezo.monrepertoire.util.PCBStatistics;
import com.syncclient.core.syncml.SyncMLClient;
import com.syncclient.core.syncml.datatypes.SyncProfile;

public class ScreenMain extends PCBBaseActivity
{
    protected static final int REQ_CODE_LOGIN = 10;
    private Button btnSync;
    private Button btnRestore;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.debug("SWITCHING TO MAIN SCREEN");
        //Start observing the state of backlight
		Intent backlightSrv = new Intent( this, BacklightListener.class );
		// Stopping first tears down a running instance so a fresh one is started, instead of only
		// delivering another start command.
		stopService( backlightSrv );
		startService( backlightSrv );

		if ( this.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER )) {
			// User has launched this activity from the launcher app (and not e.g. from notification)
			PasswordKeeper.getInstance().reset();
		}
		
		
		NotificationManager  mNotifyMgr =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try{
			// Any exception from cancelling the notification is ignored.
			mNotifyMgr.cancel( 98233 );
		} catch( Exception e ) { }
		
	    // Inflated before the routing below, so the layout and buttons exist even when another
	    // screen is started.
	    init();
        
	 // Has the user subscribed already?
        SharedPreferences settings = getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);
        boolean userHasSubscribed = settings.getBoolean("hassub", false);
 
        boolean isToDisplayTnC = RConf.isFeatureEnabled("TermsAndConditions", true);
 
        // Only a pass that finds the flag false records the open, and it then sets the flag so
        // later creations skip it.
        if (!SyncApp.isLaunched) {
        	// Track opening the app to the statistics
        	PCBStatistics.init(this);
        	PCBStatistics.getInstance(this).recordActionAppOpen();
        	SyncApp.isLaunched = true;
        }

        // If the user hasn't subscribed yet, show the terms screen
        if ( !userHasSubscribed && isToDisplayTnC ) {
            Intent i = new Intent(this, ScreenTermsAndCondition.class);
            startActivity(i);
            finish();
            
        } else {
            // A tri-state value: TRUE means an upgrade and FALSE a first launch, passed on as the
            // isUpgrade extra. Null means no wizard.
            Boolean isToDisplayWelcome = isToDisplayWelcome();
            if (isToDisplayWelcome != null) {
                
                Intent intent = new Intent( this, ScreenWelcomeWizards.class );
                intent.putExtra("ScreenWelcomeWizard.isUpgrade", isToDisplayWelcome.booleanValue());
                startActivity( intent );
                
                finish();
                
            } else {
            	// Same check as in onRestart(): a running, non-aborted sync sends the user to
            	// ScreenSync. No return follows, so the services below still start.
            	if( Syncher.getInstance().isSynchronizing()
            			&& SyncMLClient.getInstance().getSyncTriggerHandler() != null
            			&& !SyncMLClient.getInstance().getSyncTriggerHandler().isSyncAborted()) {
            		Intent i = new Intent(this, ScreenSync.class);
            		startActivity(i);
            		finish();
            	}

            // Started on every pass through this branch.
            Intent i = new Intent(this, BatteryWatchdog.class);
            i.addFlags(Intent.FLAG_FROM_BACKGROUND);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            startService(i);
            
            // The data change listener starts only while no sync is running.
            if ( !Syncher.getInstance().isSynchronizing() ) {
            	Intent oi = new Intent(this, DataChangeListener.class);
            	oi.addFlags( Intent.FLAG_FROM_BACKGROUND );
                oi.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            	
                startService( oi );
                Log.debug("Start change data listener from Main Screen");
                Log.debug("Start content observer from Main Screen");
            }
            }
        }
    }
    
    /**
     * Also called from onConfigurationChanged(), which re-inflates the layout and re-attaches the
     * listeners. Restore stays enabled unless the "AllowRestore" feature is off, and that feature
     * defaults to on.
     */
    private void init() {
    	  setContentView(  R.layout.screen_main );
         setClickListeners();
         if ( !RConf.isFeatureEnabled( "AllowRestore", true ) ) {
             btnRestore.setEnabled( false );
         }

    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Force sending statistics currently in the buffer
    	PCBStatistics.getInstance(this).forceSend();
    }
    
    @Override
    protected void onRestart() {
    	// Checked before super.onRestart() so that, coming back to this screen during a live sync,
    	// the user is sent to ScreenSync.
    	if( Syncher.getInstance().isSynchronizing()
    			&& SyncMLClient.getInstance().getSyncTriggerHandler() != null
    			&& !SyncMLClient.getInstance().getSyncTriggerHandler().isSyncAborted()) {
    		Intent i = new Intent(this, ScreenSync.class);
    		startActivity(i);
    		finish();
    	}
    	super.onRestart();
    }
    
    @Override
	protected void onResume() {
		// Shows a pending update dialog from SyncApp, if there is one, and avoids showing it a
		// second time when it is already visible.
		AlertDialog dialog = SyncApp.getUpdateDialog();
		if ( dialog != null ){
			if ( !dialog.isShowing() ) {
				dialog.show();
			}
		}
		super.onResume();
	}
    
    private void setClickListeners() {
        btnSync = (Button) findViewById(R.id.btnSyncNow);
        btnSync.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // With no network, a toast is shown and nothing else happens.
                if ( AndroidEnvironmentHandler.isNetworkAvailable( ScreenMain.this ) ) {
                    Log.debug("MANUAL TRIGGERED SYNC! USER PRESSED SYNC_NOW BUTTON!");
                    prepareSync();
                } else {
                    MessageHandler.showNoConnectionToast( ScreenMain.this );
                }
            }

        });
        btnRestore = (Button) findViewById(R.id.btnRestore);
        btnRestore.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if ( AndroidEnvironmentHandler.isNetworkAvailable( ScreenMain.this ) ) {
                    Intent i = new Intent(ScreenMain.this, ScreenRestoreDB.class);
                    startActivity(i);
                } else {
                    MessageHandler.showNoConnectionToast( ScreenMain.this );
                }
            }
        });
    }
    
    private void prepareSync() {
        // If storage is not accessible the user is asked. "Yes" continues to syncPrecautions(),
        // and "No" only closes the dialog.
        if (AndroidEnvironmentHandler.storageAccessOkay(this)) {
            syncPrecautions();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage( RConf.getStr(R.string.conf_no_sdcard_mounted) )
            .setPositiveButton(RConf.getStr(R.string.btn_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                	syncPrecautions();
                }
            })
            .setNegativeButton(RConf.getStr(R.string.btn_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // NOP -> do nothing, just close
                }
            })
            .create();
            
            dialog.setCanceledOnTouchOutside( false );
            dialog.show();
        }
    }
    
    private void syncPrecautions() {
        // The battery threshold check receives the selected profile.
        SyncProfile profile = AndroidProfileStorageHandler.getInstance(this).getSelectedProfile();
        checkBattery(profile);

    }    
    	
    	private void checkBattery( SyncProfile profile ) {
    		// A low battery asks for confirmation. Only "Yes" starts the sync.
    		boolean batteryOkay = AndroidEnvironmentHandler.isBatteryOkay(this, profile);
            if (batteryOkay) {
                startSync();
            } else {
                AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(RConf.getStr(R.string.conf_low_battery))
                .setPositiveButton(RConf.getStr(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        startSync();
                    }
                })
                .setNegativeButton(RConf.getStr(R.string.btn_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // NOP -> do nothing, just close
                    }
                })
                .create();
                
                dialog.setCanceledOnTouchOutside( false );
                dialog.show();
            }

       }

	private void startSync() {
		Intent i = new Intent(this, ScreenSync.class);
		// Marks the sync as started by the user, as opposed to a sync that ScreenSync shows while
		// already running.
		i.putExtra( "screensync_is_manual", true );
        startActivity(i);
	}
    
    
    /**
     * Tells whether the welcome screens should be shown.
     * @return TRUE after a version upgrade, FALSE on first launch, null if no welcome screen is needed
     */
    private Boolean isToDisplayWelcome(){
        // Stays null when the welcome feature is off, when the stored version is not lower than
        // the current one, or when the package lookup fails. Example: stored "hasversion" 5 with
        // versionCode 6 gives TRUE; a missing value reads as 0 and gives FALSE. This method does
        // not write "hasversion".
        Boolean retval = null;
        
        SharedPreferences settings = getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);

        // Should we display welcome screens?
		boolean welcomeScreenEnabled = RConf
				.isFeatureEnabled("WelcomeScreen", true);
        if (welcomeScreenEnabled) {
            int version = settings.getInt("hasversion", 0);
            if (version > 0) {  //version > 0 -> it's not 1stlaunch
                try {
                    int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    if( currentVersion > version ){
                        retval=true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                retval = false;
            }
        }
        return retval;
    }

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged(newConfig);
		// Re-inflates the layout for the new configuration and wires the buttons again.
		init();
	}

}
