/*
 * Only names the video collection and its prefix; the query, the stop checks and delivery on the
 * main thread all come from BackgroundMediaLoader.
 */
package com.norrezo.monrepertoire.media.loaders;

import android.content.Context;
import android.provider.MediaStore;

/**
 * The device's videos (MediaStore), ids "video:<_ID>".
 */
public class LocalVideosLoader extends BackgroundMediaLoader {

	public LocalVideosLoader(Context context, MediaLoadedListener listener) {
		super(context, listener);
	}

	@Override
	void load() throws Exception {
		loadMediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video:");
	}
}
