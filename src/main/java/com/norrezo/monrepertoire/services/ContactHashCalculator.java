/*
 * Calling stopHashing() has no effect and keeps no state, so it may be called at any time from any
 * thread.
 */
package com.norrezo.monrepertoire.services;

/**
 * Stands for the pass that hashes the contacts to find the changed ones, which AndroidSyncThread
 * stops at the end of a sync. This app runs no such pass yet, so there is nothing to stop.
 */
public class ContactHashCalculator {

	public static void stopHashing() {
	}
}
