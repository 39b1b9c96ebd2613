/*
 * Runs once per process before any screen: it loads settings.xml into the customization, points
 * the core's factories at the Android classes and routes the engine's end status into ScreenSync.
 * Its statics are shared app-wide: the application context, the installation id, the weakly held
 * current activity, and a server alert with the dialog built for it. setServerAlert and
 * getUpdateDialog share one lock on the class, which the dismiss listener also takes, so an alert
 * and its dialog are replaced or cleared together.
 */
package com.norrezo.monrepertoire;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.norrezo.monrepertoire.customization.LocalCustomizationHandler;
import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.datatypes.AndroidDataStoreItem;
import com.norrezo.monrepertoire.datatypes.AndroidSyncProfile;
import com.norrezo.monrepertoire.handler.AndroidPersistentStorageHandler;
import com.norrezo.monrepertoire.handler.Preferences;
import com.norrezo.monrepertoire.util.SettingsResponseObject;
import com.syncclient.core.mobile.util.SimpleDateFormat;
import com.syncclient.core.syncml.SyncMLClient;
import com.syncclient.core.syncml.datatypes.DataStoreItemFactory;
import com.syncclient.core.syncml.datatypes.SyncProfileFactory;
import com.syncclient.core.syncml.handler.StorageHandlerFactory;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * The application: loads the customization, registers the core's factories and holds the state
 * shared by the screens (app opened, server alert).
 */
public class SyncApp extends Application {

	/**
	 * Set once the app open has been counted in this process.
	 */
	public static boolean isLaunched;

	/**
	 * Set in onCreate; the static getters read it and assume it is already set.
	 */
	private static SyncApp application;

	/**
	 * Held weakly so a finished screen can still be garbage collected.
	 */
	private static WeakReference<Activity> currentActivity;
	private static SettingsResponseObject serverAlert;
	/**
	 * The dialog made for serverAlert, null until getUpdateDialog builds it.
	 */
	private static AlertDialog updateDialog;

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;

		new LocalCustomizationHandler(this).loadLocalCustomization("settings.xml");

		// The same factories as BootCompletedReceiver registers
		StorageHandlerFactory.setStorageHandlerClass(AndroidPersistentStorageHandler.class);
		SimpleDateFormat.setImplementation(SimpleDateFormat.class);
		SyncProfileFactory.setImplementation(AndroidSyncProfile.class);
		DataStoreItemFactory.setImplementation(AndroidDataStoreItem.class);

		// The engine's end status is what the sync screen and AndroidSyncThread read.
		SyncMLClient.getInstance().setSyncStatusListener(new SyncMLClient.SyncStatusListener() {
			@Override
			public void onSyncStatus(int status) {
				ScreenSync.setCurrentSyncStatus(status);
			}
		});
	}

	public static Context getContext() {
		return application;
	}

	/**
	 * @return an id made at the first call and kept in the preferences
	 */
	public static synchronized String getInstallationId() {
		// Synchronized so two first calls cannot each create and store a different id.
		SharedPreferences settings = application.getSharedPreferences(Preferences.PREFS_GENERAL, Context.MODE_PRIVATE);
		String id = settings.getString(Preferences.INSTALLATION_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			settings.edit().putString(Preferences.INSTALLATION_ID, id).commit();
		}
		return id;
	}

	public static boolean isDebuggable() {
		return (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * PCBBaseActivity records itself here, so the alert dialog is made on the screen shown.
	 */
	static synchronized void setCurrentActivity(Activity activity) {
		currentActivity = new WeakReference<Activity>(activity);
	}

	/**
	 * Called after each settings retrieval: a reply with an alert title or message is kept as the
	 * alert to show, any other reply clears the alert.
	 */
	public static synchronized void setServerAlert(SettingsResponseObject response) {
		if (response != null && (hasText(response.alertTitle) || hasText(response.alertMessage))) {
			// Passing the same response object again keeps the dialog already made; a new one
			// drops it, so the next getUpdateDialog builds a dialog with the new text.
			if (response != serverAlert) {
				serverAlert = response;
				updateDialog = null;
			}
		} else {
			serverAlert = null;
			updateDialog = null;
		}
	}

	/**
	 * @return null without a server alert; else the dialog showing it, made once per alert on the
	 *         current screen. Dismissing the dialog forgets the alert.
	 */
	public static synchronized AlertDialog getUpdateDialog() {
		Activity activity = currentActivity == null ? null : currentActivity.get();
		// Without an alert there is nothing to show; without a screen no dialog can be built, but
		// one already made is still returned.
		if (serverAlert == null || (updateDialog == null && activity == null)) {
			return null;
		}
		if (updateDialog == null) {
			final SettingsResponseObject alert = serverAlert;
			// The button listener keeps the activity the dialog was built on, not whichever screen
			// is current when it is tapped.
			final Context context = activity;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setTitle(alert.alertTitle)
					.setMessage(alert.alertMessage)
					.setPositiveButton(RConf.getStr(R.string.server_alert_ok), null);
			// The open button appears only when the alert has a URL; it opens that URL in
			// ScreenMobileWeb with the alert title.
			if (hasText(alert.alertURL)) {
				builder.setNeutralButton(RConf.getStr(R.string.server_alert_open), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(context, ScreenMobileWeb.class);
						intent.putExtra(ScreenMobileWeb.TARGETURL, alert.alertURL);
						intent.putExtra("title", alert.alertTitle);
						context.startActivity(intent);
					}
				});
			}
			final AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					synchronized (SyncApp.class) {
						// Only the dialog still stored clears the alert; dismissing a dialog that
						// setServerAlert has already replaced leaves the newer alert in place.
						if (updateDialog == dialog) {
							serverAlert = null;
							updateDialog = null;
						}
					}
				}
			});
			updateDialog = dialog;
		}
		return updateDialog;
	}

	private static boolean hasText(String text) {
		// Treats null and the empty string alike.
		return text != null && text.length() > 0;
	}
}
