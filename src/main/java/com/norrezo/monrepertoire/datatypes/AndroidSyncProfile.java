/*
 * Overrides the profile's SSO session id accessors. The id is stored under HTTPS_SID in the
 * general preferences, not in the profile's own state. Every profile reads and writes the same
 * single stored id.
 */
package com.norrezo.monrepertoire.datatypes;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrezo.monrepertoire.handler.Preferences;
import com.syncclient.core.syncml.datatypes.SyncProfile;

/**
 * The profile of the app: its SSO session id is kept in the preferences, where
 * SyncSettingsHandler reads it, not in the profile.
 */
public class AndroidSyncProfile extends SyncProfile {

	private static final long serialVersionUID = 1L;

	@Override
	public String getSSOSessionID(Context context) {
		return context.getSharedPreferences(Preferences.PREFS_GENERAL, Context.MODE_PRIVATE)
				.getString(Preferences.HTTPS_SID, null);
	}

	/**
	 * null removes the session id.
	 */
	@Override
	public void setSSOSessionID(Context context, String sid) {
		SharedPreferences.Editor editor = context.getSharedPreferences(Preferences.PREFS_GENERAL,
				Context.MODE_PRIVATE).edit();
		if (sid == null) {
			editor.remove(Preferences.HTTPS_SID);
		} else {
			editor.putString(Preferences.HTTPS_SID, sid);
		}
		// commit writes synchronously, so a getSSOSessionID right after sees the new id.
		editor.commit();
	}
}
