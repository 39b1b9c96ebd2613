/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.syncml.handler;

import android.content.Context;

/**
 * Tells whether the running sync was aborted.
 */
public class SyncTriggerHandler {

	private volatile boolean aborted;

	/**
	 * Called as a sync starts: an abort of an earlier sync no longer counts. This engine starts no
	 * sync on data changes, so there is no trigger to switch off.
	 */
	public void disableSyncTrigger() {
		aborted = false;
	}

	public void enableSyncTrigger(Context context) {
	}

	public void abortSync() {
		aborted = true;
	}

	public boolean isSyncAborted() {
		return aborted;
	}
}
