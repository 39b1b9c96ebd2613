/*
 * debug() writes at debug level under one fixed tag; this class never reads TRACE_FILE_LOG itself.
 */
package com.norrezo.monrepertoire.util;

/**
 * Debug output of the app.
 */
public class Log {

	/**
	 * When true, PerfLogger writes its performance traces to a file.
	 */
	public static boolean TRACE_FILE_LOG = false;

	private static final String TAG = "monrepertoire";

	public static void debug(String message) {
		android.util.Log.d(TAG, message);
	}
}
