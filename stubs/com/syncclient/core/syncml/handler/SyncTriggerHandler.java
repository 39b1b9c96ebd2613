/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.syncml.handler;

import android.content.Context;

/**
 * Tells whether data changes may trigger a sync, and whether the running sync was aborted.
 */
public class SyncTriggerHandler {

	private volatile boolean triggerEnabled = true;
	private volatile boolean aborted;

	public void disableSyncTrigger() {
		triggerEnabled = false;
	}

	public void enableSyncTrigger(Context context) {
		triggerEnabled = true;
	}

	public void abortSync() {
		aborted = true;
	}

	public boolean isSyncAborted() {
		return aborted;
	}

	public void reset() {
		aborted = false;
	}
}
