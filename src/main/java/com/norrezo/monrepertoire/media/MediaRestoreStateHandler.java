/*
 * Has the same shape as the backup handler but uses a separate preferences file, so restore
 * choices and backup choices never overwrite each other.
 */
package com.norrezo.monrepertoire.media;

import android.content.Context;

/**
 * Which server media a restore brings back: every item is, unless the user unmarked it. The
 * states are kept in the SharedPreferences file "media_restore_states".
 */
public class MediaRestoreStateHandler extends PreferencesMediaStateHandler {

	private static MediaRestoreStateHandler instance;

	private MediaRestoreStateHandler(Context context) {
		super(context, "media_restore_states");
	}

	/**
	 * One instance per application, as MediaBackupStateHandler.getInstance.
	 */
	public static synchronized MediaRestoreStateHandler getInstance(Context context) {
		Context app = context.getApplicationContext();
		// The application context, not the caller's, is stored and compared, so an activity passed
		// in is never held by the static instance.
		if (instance == null || instance.context != app) {
			instance = new MediaRestoreStateHandler(app);
		}
		return instance;
	}

	@Override
	protected boolean defaultState() {
		return true;
	}
}
