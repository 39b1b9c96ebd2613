/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.syncml;

import android.content.Context;

/**
 * Plain stand-in for the media sync engine: it only keeps whether an authentication was cancelled.
 */
public class MediaSyncEngine {

	private static MediaSyncEngine instance;

	private boolean authenticationCancelled;

	public static synchronized MediaSyncEngine getInstance(Context context) {
		if (instance == null) {
			instance = new MediaSyncEngine();
		}
		return instance;
	}

	public void cancelAuthetication() {
		authenticationCancelled = true;
	}
}
