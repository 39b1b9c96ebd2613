/*
 * Stand-in for the vendor's client utility library (com.gemalto.cnslibrary), which no registry serves.
 */
package com.gemalto.cnslibrary.util;

import android.content.Context;

import java.util.Hashtable;

/**
 * Helpers the app calls when an account is reset.
 */
public class Utility {

	/**
	 * Thumbnails kept in memory by the library, keyed by media id.
	 */
	private static final Hashtable<String, Object> thumbnailCache = new Hashtable<String, Object>();

	/**
	 * Clears the preferences the library keeps of the signed-in account; the app's own preference
	 * files are the app's to clear. This stand-in keeps no preferences, so nothing is left to clear.
	 */
	public static void clearAllPreferences(Context context) {
	}

	public static void clearThumbnailCache() {
		thumbnailCache.clear();
	}
}
