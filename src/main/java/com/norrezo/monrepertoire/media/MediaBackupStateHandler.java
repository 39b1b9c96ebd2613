/*
 * Binds the shared state logic of PreferencesMediaStateHandler to its own preferences file and to
 * a default of true. One instance is kept per application context.
 */
package com.norrezo.monrepertoire.media;

import android.content.Context;

/**
 * Which device media are backed up: every item is, unless the user unmarked it. The states are
 * kept in the SharedPreferences file "media_backup_states".
 */
public class MediaBackupStateHandler extends PreferencesMediaStateHandler {

	private static MediaBackupStateHandler instance;

	private MediaBackupStateHandler(Context context) {
		super(context, "media_backup_states");
	}

	/**
	 * One instance per application; a new application (as each Robolectric test has) gets a new
	 * one, so no state read through an earlier application is kept.
	 */
	public static synchronized MediaBackupStateHandler getInstance(Context context) {
		Context app = context.getApplicationContext();
		// The stored context is compared by identity, so a different application replaces the
		// instance, while calls from any of its activities get the same one.
		if (instance == null || instance.context != app) {
			instance = new MediaBackupStateHandler(app);
		}
		return instance;
	}

	@Override
	protected boolean defaultState() {
		return true;
	}
}
