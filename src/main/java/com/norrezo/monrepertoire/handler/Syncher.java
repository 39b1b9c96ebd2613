/*
 * A lazily created singleton holding the sync state of this process. Both flags are volatile so
 * that other threads read them without locking. setSynchronizing is synchronized so that a start
 * and end of the performance trace stay paired with the flag.
 */
package com.norrezo.monrepertoire.handler;

import android.content.Context;

import com.norrezo.monrepertoire.SyncApp;
import com.norrezo.monrepertoire.util.PerfLogger;
import com.syncclient.core.syncml.SyncMLClient;

/**
 * Tells whether a sync runs in this process, and of which type.
 */
public class Syncher {

	private static Syncher instance;

	private volatile boolean synchronizing;
	private volatile int type;

	public static synchronized Syncher getInstance() {
		if (instance == null) {
			instance = new Syncher();
		}
		return instance;
	}

	public boolean isSynchronizing() {
		return synchronizing;
	}

	/**
	 * true starts the performance trace of a sync; false ends it when a sync was running.
	 */
	public synchronized void setSynchronizing(boolean synchronizing) {
		if (synchronizing) {
			PerfLogger.startSynchro();
		} else if (this.synchronizing) {
			PerfLogger.endSynchro();
		}
		this.synchronizing = synchronizing;
	}

	/**
	 * The type of the running sync, as the code starting it sets it.
	 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the bytes exchanged by the engine in its last session
	 */
	public long size() {
		return SyncMLClient.getInstance().size();
	}

	/**
	 * @return true while the first sync has not succeeded yet
	 */
	public boolean isBigOperation() {
		// With no stored value, the first-sync flag counts as true.
		return SyncApp.getContext().getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE)
				.getBoolean("firstSync", true);
	}
}
