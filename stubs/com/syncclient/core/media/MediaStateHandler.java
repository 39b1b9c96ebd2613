/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.media;

import java.util.Hashtable;

/**
 * Keeps which media items are marked for sync. Items without a state of their own have the
 * default state of the subclass; the subclass persists the states.
 */
public abstract class MediaStateHandler {

	private Hashtable<String, Boolean> states;

	protected abstract boolean defaultState();

	protected abstract void persist(Hashtable<String, Boolean> states);

	protected abstract Hashtable<String, Boolean> restore();

	private synchronized Hashtable<String, Boolean> states() {
		if (states == null) {
			states = restore();
		}
		return states;
	}

	public boolean isMarkedForSync(MediaItem media) {
		Boolean state = states().get(media.getId());
		return state == null ? defaultState() : state.booleanValue();
	}

	public void markMediaForSync(MediaItem media, boolean save) {
		setState(media, true, save);
	}

	/**
	 * A null item changes nothing; with save the states are persisted all the same.
	 */
	public void unmarkMediaForSync(MediaItem media, boolean save) {
		setState(media, false, save);
	}

	private void setState(MediaItem media, boolean marked, boolean save) {
		if (media != null) {
			states().put(media.getId(), Boolean.valueOf(marked));
		}
		if (save) {
			saveStates();
		}
	}

	/**
	 * Forgets every state, so all items have the default state again.
	 */
	public void revertMediaStates() {
		states().clear();
		saveStates();
	}

	public void saveStates() {
		persist(states());
	}
}
