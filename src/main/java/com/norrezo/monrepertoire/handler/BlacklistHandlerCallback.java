package com.norrezo.monrepertoire.handler;

/**
 * Callers of updateBlacklistFromServer implement this; it may be called on a worker thread.
 */
public interface BlacklistHandlerCallback {
	/**
	 * method is called by the blacklist downloader to notify that the
	 * asynchronous downloading is completed
	 * 
	 * @param updated
	 *            false if the blacklist download failed, true otherwise
	 */
	public void onCompletion(boolean updated);
}
