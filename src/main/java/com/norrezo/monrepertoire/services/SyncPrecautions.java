/*
 * Static checks drawn from three sources: the shared Syncher state, the launcher preferences, and
 * RConf feature flags, some of them evaluated for the profile AndroidProfileStorageHandler has
 * selected. Nothing is cached, so each call reads the current value and callers see changes made
 * by login or settings at once.
 */
package com.norrezo.monrepertoire.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.handler.AndroidEnvironmentHandler;
import com.norrezo.monrepertoire.handler.AndroidProfileStorageHandler;
import com.norrezo.monrepertoire.handler.Syncher;
import com.syncclient.core.syncml.datatypes.SyncProfile;

/**
 * The conditions checked before a sync starts without the user asking. "Enabled" tells whether
 * the customization offers a feature, "default enabled" whether it is on for the selected
 * profile; the defaults are those DataChangeListener and BacklightManager use.
 */
public class SyncPrecautions {

	public static boolean isSyncRunning() {
		return Syncher.getInstance().isSynchronizing();
	}

	public static boolean isTandCaccepted(Context context) {
		SharedPreferences settings = context.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);
		// Returns false when the file or the "hassub" key is missing; the login screens set the
		// key to true once a login succeeds.
		return settings.getBoolean("hassub", false);
	}

	/**
	 * True when the LowBattery feature is off or the battery is fine for the selected profile.
	 */
	public static boolean isBatteryOK(Context context) {
		// The check short-circuits: with LowBattery off, the selected profile is never looked up.
		return !RConf.isFeatureEnabled("LowBattery", true)
				|| AndroidEnvironmentHandler.isBatteryOkay(context, getProfile(context));
	}

	public static boolean isWifiConnected(Context context) {
		return AndroidEnvironmentHandler.isWiFiConnected(context);
	}

	public static boolean isRoaming(Context context) {
		return AndroidEnvironmentHandler.isRoaming(context);
	}

	/**
	 * True when roaming is guarded: syncs then wait for wifi or for the user.
	 */
	public static boolean isRoamingEnabled() {
		return RConf.isFeatureEnabled("SyncOnRoaming", true);
	}

	public static boolean isRoamingDefaultEnabled(Context context) {
		return RConf.isFeatureDefaultEnabled("SyncOnRoaming", getProfile(context), true);
	}

	public static boolean isRemindMeEnabled() {
		// The fallbacks differ: RemindMeOfSync is off when the customization does not mention it,
		// yet its per-profile default falls back to on. AutoSync is the reverse.
		return RConf.isFeatureEnabled("RemindMeOfSync", false);
	}

	public static boolean isRemindMeDefaultEnabled(Context context) {
		return RConf.isFeatureDefaultEnabled("RemindMeOfSync", getProfile(context), true);
	}

	public static boolean isAutoSyncEnabled() {
		return RConf.isFeatureEnabled("AutoSync", true);
	}

	public static boolean isAutoSyncDefaultEnabled(Context context) {
		return RConf.isFeatureDefaultEnabled("AutoSync", getProfile(context), false);
	}

	private static SyncProfile getProfile(Context context) {
		return AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();
	}
}
