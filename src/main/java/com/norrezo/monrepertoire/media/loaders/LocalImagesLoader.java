/*
 * Only names the collection and the id prefix; the query, the stop checks and delivery on the main
 * thread all come from BackgroundMediaLoader.
 */
package com.norrezo.monrepertoire.media.loaders;

import android.content.Context;
import android.provider.MediaStore;

/**
 * The device's photos (MediaStore), ids "image:<_ID>".
 */
public class LocalImagesLoader extends BackgroundMediaLoader {

	public LocalImagesLoader(Context context, MediaLoadedListener listener) {
		super(context, listener);
	}

	@Override
	void load() throws Exception {
		loadMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image:");
	}
}
