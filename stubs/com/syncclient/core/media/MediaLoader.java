/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.media;

import android.content.Context;

/**
 * Loads media items and hands each to the listener: every item, then null, then onAllMediaLoaded.
 */
public abstract class MediaLoader {

	public interface MediaLoadedListener {
		void onMediaLoaded(MediaItem media);

		void onAllMediaLoaded();
	}

	protected final Context context;
	protected final MediaLoadedListener listener;

	public MediaLoader(Context context, MediaLoadedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public abstract void start();

	public abstract void stop();
}
