/*
 * Stand-in for the vendor's client utility library (com.gemalto.cnslibrary), which no registry serves.
 */
package com.gemalto.cnslibrary.util;

/**
 * Debug output of the library.
 */
public class Log {

	private static final String TAG = "cnslibrary";

	public static void debug(String message) {
		android.util.Log.d(TAG, message);
	}
}
