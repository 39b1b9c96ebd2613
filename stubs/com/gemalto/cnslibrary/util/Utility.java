/*
 * Stand-in for the vendor's client utility library (com.gemalto.cnslibrary), which no registry serves.
 */
package com.gemalto.cnslibrary.util;

import android.content.Context;

import java.io.File;
import java.util.Hashtable;

/**
 * Helpers the app calls when an account is reset.
 */
public class Utility {

	private static final String PREFS_SUFFIX = ".xml";

	/**
	 * Thumbnails kept in memory by the library, keyed by media id.
	 */
	private static final Hashtable<String, Object> thumbnailCache = new Hashtable<String, Object>();

	/**
	 * Clears every SharedPreferences file of the app (the files stay, emptied).
	 */
	public static void clearAllPreferences(Context context) {
		File dir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
		String[] files = dir.list();
		if (files == null) {
			return;
		}
		for (String file : files) {
			if (file.endsWith(PREFS_SUFFIX)) {
				String name = file.substring(0, file.length() - PREFS_SUFFIX.length());
				context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
			}
		}
	}

	public static void clearThumbnailCache() {
		thumbnailCache.clear();
	}
}
