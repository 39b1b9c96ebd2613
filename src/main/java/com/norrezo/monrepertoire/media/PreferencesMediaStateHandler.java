/*
 * Implements MediaStateHandler's persist and restore over one private SharedPreferences file named
 * by the subclass. persist rewrites the whole file from the table, and restore reads it back into
 * a new Hashtable.
 */
package com.norrezo.monrepertoire.media;

import android.content.Context;
import android.content.SharedPreferences;

import com.syncclient.core.media.MediaStateHandler;

import java.util.Hashtable;
import java.util.Map;

/**
 * Keeps the media states in a SharedPreferences file of their own: media id -> marked.
 */
abstract class PreferencesMediaStateHandler extends MediaStateHandler {

	final Context context;
	private final String prefsName;

	PreferencesMediaStateHandler(Context context, String prefsName) {
		this.context = context;
		this.prefsName = prefsName;
	}

	@Override
	protected void persist(Hashtable<String, Boolean> states) {
		SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		// The file is cleared first so that ids dropped from the table also leave the file; after
		// commit the file holds exactly the table passed in.
		editor.clear();
		for (Map.Entry<String, Boolean> state : states.entrySet()) {
			editor.putBoolean(state.getKey(), state.getValue().booleanValue());
		}
		editor.commit();
	}

	@Override
	protected Hashtable<String, Boolean> restore() {
		Hashtable<String, Boolean> states = new Hashtable<String, Boolean>();
		for (Map.Entry<String, ?> state : context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll().entrySet()) {
			// The cast relies on every entry having been written as a boolean by persist; a value
			// of any other type in the file throws ClassCastException.
			states.put(state.getKey(), (Boolean) state.getValue());
		}
		return states;
	}
}
